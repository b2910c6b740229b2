/*
 * Builds service endpoint URLs by joining a base URL, a path read by name from the app's string
 * resources, and a fixed suffix. The base URL comes from WebConfig while WebConfig.serverDebug is
 * set; otherwise it comes from the GS_URL resource and is cached. For example, getCreateUrl
 * returns base + GS_POST_PATH + "create/", while getNativeUrl skips the post path and returns base
 * + "native/".
 */
package com.solrodex.sgp.http;

import android.content.Context;
import android.content.res.Resources;

import com.solrodex.sgp.logging.Logger;
import com.solrodex.sgp.web.WebConfig;

@SuppressWarnings("ucd")
public class ServiceUrls {

    private static final String TAG = ServiceUrls.class.getSimpleName();

    private String cachedBaseUrl;
    private Context context = null;
    private Resources resources = null;

    public ServiceUrls(Context context) {
        this.context = context;
        this.resources = context.getResources();
    }

    public String getBaseUrl() {
        // In server debug mode the host is always taken from the web config, never cached from resources
        if (WebConfig.serverDebug) {
            cachedBaseUrl = WebConfig.getHostUrl();
        } else if (cachedBaseUrl == null) {
            // The cache is filled only when the lookup succeeds. If GS_URL is missing, the field
            // stays null and the lookup runs again on the next call.
            cachedBaseUrl = getResourceString("GS_URL");
        }
        return cachedBaseUrl;
    }

    public String getMyPageUrl() {
        return getBaseUrl() + getResourceString("GS_MYPAGE_PATH");
    }

    private String getPostBaseUrl() {
        return getBaseUrl() + getResourceString("GS_POST_PATH");
    }

    public String getCreateUrl() {
        return getPostBaseUrl() + "create/";
    }

    public String getNativeUrl() {
        return getBaseUrl() + "native/";
    }

    public String getGetUrl() {
        return getPostBaseUrl() + "get/";
    }

    public String getLinkUrl() {
        return getPostBaseUrl() + "link/";
    }

    public String getDeviceTokenRegistUrl() {
        return getPostBaseUrl() + "device_token_regist/";
    }

    public String getPurchaseUrl() {
        String url;
        // The purchase URL skips GS_POST_PATH. In debug mode it reads the host directly, without
        // updating cachedBaseUrl.
        if (WebConfig.serverDebug) {
            url = WebConfig.getHostUrl() + "shop/api/purchase";
        } else {
            url = getBaseUrl() + "shop/api/purchase";
        }
        Logger.debug(TAG, "getGSPurchasePath = " + url);
        return url;
    }

    public String getResourceString(String name) {
        // The constructor already sets resources; this refills it if it was somehow cleared.
        if (this.resources == null) {
            this.resources = context.getResources();
        }

        // getIdentifier returns 0 when no string with this name exists in the app's package, so
        // the method returns null instead of throwing.
        int id = resources.getIdentifier(name, "string", context.getPackageName());

        return (id > 0) ? resources.getString(id) : null;
    }
}
