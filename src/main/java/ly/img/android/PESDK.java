/*
 * Keeps one process-wide context that PESDK_STATIC_METHODS reads on every call.
 */
package ly.img.android;

import android.app.Application;
import android.content.Context;

/**
 * Holds the app's context. Call {@link #init(Application)} once, before the sdk is used.
 */
public final class PESDK {

    /**
     * Null until init runs; the test calls init before each test.
     */
    private static Context appContext;

    public static void init(Application application) {
        appContext = application;
    }

    public static Context getAppContext() {
        return appContext;
    }
}
