/*
 * Thin forwarders to the context held by PESDK, so PESDK.init must run first, or dereferencing the
 * null context throws a NullPointerException.
 */
package ly.img.android;

import android.content.SharedPreferences;
import android.content.res.Resources;

/**
 * Static access to the parts of the app's context that the sdk reads.
 */
public final class PESDK_STATIC_METHODS {

    /**
     * LicenseChecker looks this name up in a license's app identifiers, and DeAuthorize puts it in
     * its log line.
     */
    public static String getPackageName() {
        return PESDK.getAppContext().getPackageName();
    }

    public static SharedPreferences getSharedPreferences(String name, int mode) {
        return PESDK.getAppContext().getSharedPreferences(name, mode);
    }

    public static Resources getAppResource() {
        return PESDK.getAppContext().getResources();
    }
}
