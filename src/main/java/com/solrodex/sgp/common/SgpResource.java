/*
 * Looks up the app's own resources by name at run time. Strings, drawables and other typed ids are
 * found with Resources.getIdentifier against the context's package name. Further helpers build on
 * the string lookup: a boolean flag, and the SVNO number that selects release (0), staging (1) or
 * develop (2), which isRelease compares against release. An id of 0 means not found, and the
 * lookups then give null, false or 0.
 */
package com.solrodex.sgp.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * リソース関連クラス
 * 
 * 
 */
public class SgpResource {

    private static final String DEF_TYPE_STRING = "string";
    private static final String DEF_TYPE_DWARABLE = "drawable";

    public static final int SVNO_RELEASE = 0;
    public static final int SVNO_STAGING = 1;
    public static final int SVNO_DEVELOP = 2;

    static final String TAG = SgpResource.class.getSimpleName();

    private Context mContext = null;
    private Resources mRes = null;

    /**
     * コンストラクタ
     * 
     * @param aContext Context
     */
    public SgpResource(Context aContext) {
        mContext = aContext;
        mRes = aContext.getResources();
    }

    /**
     * 文字列リソースの取得
     * 
     * @param aTagString
     * @return 文字列
     */
    public String getResourceString(String aTagString) {
        if (mRes == null) {
            mRes = mContext.getResources();
        }

        String _value = null;
        int _id = mRes.getIdentifier(aTagString, DEF_TYPE_STRING, mContext.getPackageName());
        // getIdentifier returns 0 when no string of that name exists, so the result then stays
        // null.
        if (_id > 0) {
            _value = mRes.getString(_id);
        }
        return _value;
    }

    /**
     * リソースの取得
     * 
     * @param aName
     * @return Drawable
     */
    public Drawable getResourceDrawable(String aName) {
        int _id = getResourceId(aName, DEF_TYPE_DWARABLE);
        Drawable _drawable = null;
        if (_id > 0) {
            // A name with no drawable gives id 0, and null is returned.
            _drawable = mRes.getDrawable(_id);
        }
        return _drawable;
    }

    /**
     * リソースのIDの取得
     * 
     * 
     * @param aName
     * @param aType
     * @return リソースID
     */
    public int getResourceId(String aName, String aType) {
        return mRes.getIdentifier(aName, aType, mContext.getPackageName());
    }

    /**
     * ブール値の取得
     * 
     * @param aName
     * @return ブール値
     */
    public boolean getBooleValue(String aName) {
        boolean _boolValue = false;
        String _boolString = getResourceString(aName);
        // Only a value that parses as true gives true. For example, "TRUE" gives true, while
        // "yes", "false" or a missing string all give false.
        if (_boolString != null && _boolString.equals("false") == false) {
            _boolValue = Boolean.parseBoolean(_boolString);
        }
        return _boolValue;
    }

    /**
     * ドローアブルのIDの取得
     * 
     * @param aName
     * @return Drawable
     */
    public int getResourceDrawableId(String aName) {
        int _id = getResourceId(aName, DEF_TYPE_DWARABLE);
        return _id;
    }

    /**
     * SVNOの取得
     * 
     * @return SVNO
     */
    public int getSvno() {
        // Defaults to 0, which equals SVNO_RELEASE, when the SVNO string is missing or is not an
        // integer; an unset or bad value therefore counts as release.
        int _ret = 0;
        String _str = getResourceString("SVNO");
        if (_str != null) {
            try {
                _ret = Integer.parseInt(_str);
            } catch (NumberFormatException e) {
                // don't care
            }
        }
        return _ret;
    }

    /**
     * リリース版かどうかの取得
     * 
     * @return リリース版の場合は true
     */
    public boolean isRelease() {
        return SgpResource.SVNO_RELEASE == getSvno();
    }

    /**
     * アイコンの取得
     * 
     * @param aContext
     * @return アイコンリソースID
     */
    public int getIcon(final Context aContext) {
        // Reads the icon resource id from the ApplicationInfo of the given context's package, not
        // the stored context; it is 0 if the package cannot be found.
        Integer _iconId = 0;
        try {
            ApplicationInfo _ai = aContext.getPackageManager().getApplicationInfo(aContext.getPackageName(), PackageManager.GET_META_DATA);
            _iconId = _ai.icon;
        } catch (NameNotFoundException e) {
            _iconId = 0;
        }
        return _iconId;
    }

}
