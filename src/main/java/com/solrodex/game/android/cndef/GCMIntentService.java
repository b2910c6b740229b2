package com.solrodex.game.android.cndef;

/**
 * Only supplies the sender ID string to the base service, which does all the handling.
 */
public class GCMIntentService extends com.solrodex.sgp.gcm.GCMIntentService {
    public GCMIntentService() {
        super("GCM_SENDER_ID");
    }
}
