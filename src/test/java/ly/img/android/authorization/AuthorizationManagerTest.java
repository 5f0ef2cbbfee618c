/*
 * Robolectric tests of AuthorizationManager. setUp hands PESDK the test application and fetches
 * the manager, and each test calls authorize with a license name. The tests then check the thrown
 * message, the toast, the PESDK-tagged logs, the manager's state and the edit_count preference.
 * One test runs a local HTTPS license server that refuses every request, to see how a refusal
 * changes the state and the count.
 */
package ly.img.android.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.util.Log;

import com.sun.net.httpserver.HttpsServer;

import ly.img.android.AuthorizationException;
import ly.img.android.PESDK;
import ly.img.android.authorization.AuthorizationManager.AuthorizationState;
import licenseserver.LicenseServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric supplies SharedPreferences, Log and Toast on the JVM, and it records logs and toasts
 * so that ShadowLog and ShadowToast can read them.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationManagerTest {

    /** The port of the stand-in server that the test LICENSE names after a port where nothing listens. */
    private static final int SERVER_PORT = 18443;

    private AuthorizationManager manager;

    @Before
    public void setUp() {
        PESDK.init(RuntimeEnvironment.getApplication());
        manager = AuthorizationManager.getInstance();
    }

    /** As the app does: authorize with its license and go on when that throws. */
    private void authorizeAsApp() {
        try {
            // Every test path that uses this license ends in an AuthorizationException, but the
            // state and the count stay observable afterwards.
            manager.authorize("LICENSE");
        } catch (AuthorizationException e) {
            // the test LICENSE is issued for another app
        }
    }

    private static SharedPreferences preferences() {
        // The name must match the preference file the manager writes, which is the package name
        // plus this suffix, and mode 0 is MODE_PRIVATE. Reads default to -1, so a missing key
        // fails the assertions instead of passing as 0.
        String name = RuntimeEnvironment.getApplication().getPackageName() + "_authorization_preferences";
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /**
     * Only entries under the PESDK tag are scanned, and both the level and a substring of the
     * message must match.
     */
    private static boolean logged(int type, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PESDK")) {
            if (item.type == type && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void licenseForAnotherAppIsRefused() {
        AuthorizationException e = assertThrows(AuthorizationException.class, () -> manager.authorize("LICENSE"));
        // The test application's package is ly.img.android.authorization, which the test license
        // does not list.
        assertEquals("The license is not issued for the app \"ly.img.android.authorization\".", e.getMessage());
        // The local refusal throws without moving the state; only the server test sees the state
        // change.
        assertEquals(AuthorizationState.UNKNOWN, manager.getAuthorizationState());
    }

    @Test
    public void missingLicenseShowsToastAndMalformedLicenseDoesNot() {
        AuthorizationException missing = assertThrows(AuthorizationException.class, () -> manager.authorize("NO_LICENSE"));
        assertTrue(missing.getMessage().startsWith("Could not find \"LICENSE\""));
        // A missing license is also shown to the user as a toast with the same text as the
        // exception.
        assertEquals(missing.getMessage(), ShadowToast.getTextOfLatestToast());

        // The reset makes the count below reflect only the malformed case.
        ShadowToast.reset();
        AuthorizationException malformed = assertThrows(AuthorizationException.class, () -> manager.authorize("MALFORMED_LICENSE"));
        assertEquals("Invalid license: No value for app_identifiers", malformed.getMessage());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void refusingServerDeAuthorizesAndResetsTheCount() throws Exception {
        // The server is stopped before the assertions run, so they pass only if the refusal has
        // been handled by the time incrementEditCount returns.
        HttpsServer server = LicenseServer.start(SERVER_PORT);
        try {
            authorizeAsApp();
            manager.incrementEditCount();
        } finally {
            server.stop(0);
        }
        assertEquals(AuthorizationState.UNAUTHORIZED, manager.getAuthorizationState());
        assertTrue(logged(Log.ERROR, "is not authorized to use the SDK"));
        // After the refusal the count is reset to 0. Without a server, one increment would leave
        // it at 1.
        assertEquals(0, preferences().getInt("edit_count", -1));
    }

    @Test
    public void countAccumulatesWhileNoServerAnswers() {
        assertEquals(AuthorizationState.UNKNOWN, manager.getAuthorizationState());
        // No server is started here, so no answer arrives and the state stays UNKNOWN.
        authorizeAsApp();
        manager.incrementEditCount();
        manager.incrementEditCount();
        // Two increments starting from an absent key give 2.
        assertEquals(2, preferences().getInt("edit_count", -1));
        assertEquals(AuthorizationState.UNKNOWN, manager.getAuthorizationState());
    }

    @Test
    public void negativeCountRestartsAtOne() {
        // commit writes synchronously, so the -5 is stored before the manager reads it.
        preferences().edit().putInt("edit_count", -5).commit();
        authorizeAsApp();
        manager.incrementEditCount();
        // A stored negative count is not incremented to -4; it restarts at 1, and an info message
        // is logged.
        assertEquals(1, preferences().getInt("edit_count", -1));
        assertTrue(logged(Log.INFO, "Please, do not hack"));
    }
}
