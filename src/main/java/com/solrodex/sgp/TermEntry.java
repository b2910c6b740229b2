/*
 * Holds one terminal's account record: its termId, authCode, optional Google and Facebook IDs,
 * invitation code, user type and status, plus two flags. An entry is built either from four
 * strings on the request side or from a server reply object, which the JSON constructor checks and
 * unpacks. Both constructors call reset() first, so every field starts out null, zero or false.
 */
package com.solrodex.sgp;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TermEntry {
    static final String TAG = TermEntry.class.getSimpleName();
    private String termId = null;
    private String authCode = null;
    private String googleId = null;
    private String facebookId = null;
    private String invitationCode = null;
    private int userType = 0;
    private int status = 0;
    private boolean changed = false;
    public boolean continued = false;

    /**
     * @param termId 端末ID
     * @param authCode 認証コード
     * @param googleId Google PlayサービスID
     * @param facebookId Facebook ID
     */
    public TermEntry(String termId, String authCode, String googleId, String facebookId) {
        reset();
        this.termId = termId;
        this.authCode = authCode;
        this.googleId = googleId;
        this.facebookId = facebookId;
        invitationCode = null;
        setChanged(false);
        continued = false;
    }

    /**
     * Throws JSONException when termId or authCode is empty, and JSONObject.get also throws it
     * when either key is absent, so a reply without them yields no entry. Every other key is
     * optional and keeps its reset default when missing.
     */
    public TermEntry(JSONObject entry) throws JSONException {
        reset();
        termId = (String) entry.get("termId");
        if (TextUtils.isEmpty(termId)) {
            throw new JSONException("termId is null");
        }
        authCode = (String) entry.get("authCode");
        if (TextUtils.isEmpty(authCode)) {
            throw new JSONException("authCode is null");
        }
        if (entry.has("googleId")) {
            googleId = (String) entry.get("googleId");
        }
        if (entry.has("invitationCode")) {
            invitationCode = (String) entry.get("invitationCode");
        }

        // The reply names this key facebook_id, while BaseApi sends it as facebookId.
        if (entry.has("facebook_id")) {
            facebookId = (String) entry.get("facebook_id");
        }

        // userType and status arrive as text, so "3" becomes 3; non-numeric text makes parseInt
        // throw NumberFormatException rather than JSONException.
        if (entry.has("userType")) {
            userType = Integer.parseInt((String) entry.get("userType"));
        }
        if (entry.has("status")) {
            status = Integer.parseInt((String) entry.get("status"));
        }

    }

    /**
     * Sets each field to its empty value, so whatever a constructor does not assign afterwards
     * stays null, 0 or false.
     */
    private void reset() {
        termId = null;
        authCode = null;
        googleId = null;
        facebookId = null;
        invitationCode = null;
        userType = 0;
        status = 0;
        setChanged(false);
        continued = false;
    }

    public String getTermId() {
        return termId;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getGoogleId() {
        return googleId;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getInvitationCode() {
        return invitationCode;
    }

    public int getStatus() {
        return status;
    }

    private boolean isChanged() {
        return changed;
    }

    private void setChanged(boolean isChange) {
        this.changed = isChange;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        // Lists every field, including userType and changed, which nothing else in this class
        // reads.
        return String.format(Locale.US, "termId :" + termId + ", authCode :" + authCode + ", googleId :" + googleId
                + ", facebookId : " + facebookId + ", invitationId : " + invitationCode + ", mUserType :" + userType
                + ", isChange :" + isChanged() + ",isContinue :" + continued);
    }
}
