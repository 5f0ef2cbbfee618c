package ly.img.android.authorization;

public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "ly.img.android.authorization";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "";
    public final static int VERSION_CODE = 30;
    public final static String VERSION_NAME = "3.0.0.9";
}
