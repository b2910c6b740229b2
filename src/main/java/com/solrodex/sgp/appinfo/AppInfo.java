/*
 * Reads the app's version code and name from the package manager once, when the single shared
 * instance is built, and keeps them for later getters. getInstance builds that instance on its
 * first call and returns the same object on every later call, so only the first context passed in
 * is used. The constructor stores the application context before running the load methods, because
 * both read the package name and package manager from it. Static helpers compare an app id
 * resource string and check the device SDK level.
 */
package com.solrodex.sgp.appinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.solrodex.sgp.common.SgpResource;

@SuppressWarnings("ucd")
public class AppInfo {

    /**
     * Created lazily by getInstance and shared across the process; it is never replaced or reset.
     */
    private static AppInfo instance = null;

    static final String TAG = AppInfo.class.getSimpleName();

    private Context appContext = null;
    private Integer versionCode = null;
    private String versionName = null;

    private AppInfo(Context context) {
        // Must be set before the two load calls below, since they read from this field rather than
        // from their argument.
        this.appContext = context.getApplicationContext();
        this.versionCode = this.loadVersionCode(context);
        this.versionName = this.loadVersionName(context);
    }

    public static AppInfo getInstance(Context context) {
        if (instance == null) {
            instance = new AppInfo(context);
        }
        return instance;
    }

    private String loadVersionName(Context context) {
        // The field is still null during construction, so the package lookup runs once, when the
        // instance is built.
        if (this.versionName == null) {
            if (this.appContext != null) {
                PackageManager pm = this.appContext.getPackageManager();

                try {
                    PackageInfo pi = pm.getPackageInfo(this.appContext.getPackageName(),
                            PackageManager.GET_ACTIVITIES);
                    this.versionName = pi.versionName;

                } catch (PackageManager.NameNotFoundException e) {
                    // If the package cannot be found, the name becomes an empty string and the
                    // code becomes 0.
                    this.versionName = "";
                }
            }
        }
        return this.versionName;
    }

    private Integer loadVersionCode(Context context) {
        if (this.versionCode == null) {
            if (this.appContext != null) {
                PackageManager pm = this.appContext.getPackageManager();

                try {
                    PackageInfo pi = pm.getPackageInfo(this.appContext.getPackageName(),
                            PackageManager.GET_ACTIVITIES);
                    this.versionCode = pi.versionCode;

                } catch (PackageManager.NameNotFoundException e) {
                    this.versionCode = 0;
                }
            }
        }
        return this.versionCode;
    }

    public static boolean isAppIdMatch(SgpResource resource, String targetId) {
        // The resource string named APPID must equal targetId exactly, including case.
        return resource.getResourceString("APPID").equals(targetId);
    }

    public int getVersionCode() {
        return this.versionCode;
    }

    public String getVersionName() {
        return this.versionName;
    }

    /**
     * JELLY_BEAN_MR2 is API level 18, so this is true on API 18 and above.
     */
    public static boolean isJellyBeanMr2OrLater() {
        return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
    }

    @SuppressWarnings("ucd")
    public static boolean isMarshmallowOrLater() {
        // M is API level 23.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }
}
