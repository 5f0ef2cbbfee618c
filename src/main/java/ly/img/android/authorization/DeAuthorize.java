/*
 * Reports a refusal from the license server as an error-level log line that names the app.
 */
package ly.img.android.authorization;

import android.util.Log;

import ly.img.android.PESDK_STATIC_METHODS;

/**
 * Called when the license server refuses the app. It runs on the server check's thread, so it only logs.
 */
final class DeAuthorize {

    /**
     * The test finds the refusal by filtering logs on this tag, so changing the tag breaks that
     * check.
     */
    private static final String TAG = "PESDK";

    static void deAuthorize() {
        Log.e(TAG, "The app \"" + PESDK_STATIC_METHODS.getPackageName() + "\" is not authorized to use the SDK.");
    }
}
