/*
 * Reads a JSON license file from the app's assets, checks it with a shared LicenseChecker, and
 * keeps the SDK's authorization state and an edit counter in one SharedPreferences file named
 * after the app package. authorize validates the license and then starts a background thread that
 * calls each license domain in turn. The first domain that answers with JSON holding the
 * "authorized" flag decides whether AUTHORIZED or UNAUTHORIZED is stored. incrementEditCount saves
 * the raised counter and then reports it to the same endpoints. After the first parsed answer it
 * stores the returned state and sets the counter back to zero. Storing UNAUTHORIZED always calls
 * DeAuthorize.deAuthorize() first.
 */
package ly.img.android.authorization;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import ly.img.android.AuthorizationException;
import ly.img.android.LicenseInvalidException;
import ly.img.android.PESDK;
import ly.img.android.PESDK_STATIC_METHODS;
import ly.img.android.authorization.licensing.License;
import ly.img.android.authorization.licensing.LicenseChecker;

import org.json.JSONObject;

/**
 * The AuthorizationManager class handles the authentication of the sdk.
 * In order to use this class your app needs a LICENSE file in the assets folder
 */

public final class AuthorizationManager {


    private final static String TAG = "PESDK";
    private static final String ERROR = "Could not find \"LICENSE\" file in assets folder. Please provide one.";
    private static final String CHARSET = "UTF-8";
    private static final String COUNT_PARAM = "&count=";
    private static final String EDIT_COUNT_KEY = "edit_count";
    private static final String DOMAINS_REPLACER = "$DOMAIN$";
    private static final String API_TOKEN_REPLACE = "$API_TOKEN$";
    /**
     * Template whose placeholders buildURL fills; the "$" characters are plain text here, because
     * String.replace does no regex matching.
     */
    private static final String AUTHORIZATION_URL = "https://" + DOMAINS_REPLACER + "/track?apiKey=" + API_TOKEN_REPLACE;

    private static final String PLEASE_DO_NOT_HACK = "Please, do not hack the licence check sdk-vendor.example";
    private static final String AUTHORIZED_JSON_KEY = "authorized";

    private static final String AUTHORIZATION_STATE_KEY = "authorization_state";
    private static final String AUTHORIZATION_PREFERENCES_SUBFIX = "_authorization_preferences";
    /**
     * Every preference read and write in this class uses this one file, so the state and the
     * counter are kept per app package.
     */
    private static final String AUTHORIZATION_PREFERENCES = PESDK_STATIC_METHODS.getPackageName() + AUTHORIZATION_PREFERENCES_SUBFIX;

    /**
     * An enum describing the possible authorization states
     */
    public static enum AuthorizationState {
        /**
         * Declaration order matters: the state is stored as its ordinal, and the default stored
         * value 0 reads back as UNKNOWN.
         */
        UNKNOWN,
        AUTHORIZED,
        UNAUTHORIZED
    }

    /**
     * Lazily created by getInstance; the worker threads use it to reach the private state and
     * counter methods.
     */
    private static AuthorizationManager authorizationManager;
    private static final LicenseChecker licenseChecker = new LicenseChecker();
    /**
     * Changed by authorize and read by every getCurrentLicense call, so the counter reports use
     * the file given to the latest authorize call.
     */
    private String licenseFilename = "LICENSE";

    /**
     * Use this to get the singleton.
     *
     * @return the instance
     */
    public static AuthorizationManager getInstance() {
        if (authorizationManager == null) {
            authorizationManager = new AuthorizationManager();
        }
        return authorizationManager;
    }

    /**
     * authorize the sdk
     */
    public final void authorize(String licenseFilename) {
        // This is set before any license read, because getCurrentLicense opens the asset by this
        // field.
        this.licenseFilename = licenseFilename;

        final License license = getCurrentLicense();
        final LicenseChecker.CheckLicenseResult result = licenseChecker.checkLicense(license);

        // An invalid license stops the call here, so no network check is started.
        if (!result.isLicenseValid()) {
            throw new AuthorizationException(result.getInvalidationReason());
        }
        final License currentLicense = getCurrentLicense();
        // start() runs the domain requests on a new thread, so authorize returns before the stored
        // state changes.
        new AuthorizationCheckThread(currentLicense.getDomains(), currentLicense.getApiToken()).start();
    }

    /**
     * Get the current authorization state
     *
     * @return the authorization state
     */
    public final AuthorizationState getAuthorizationState() {
        SharedPreferences preferences = PESDK_STATIC_METHODS.getSharedPreferences(AUTHORIZATION_PREFERENCES, 0);
        // With nothing stored yet, this reads 0 and returns UNKNOWN.
        return AuthorizationState.values()[preferences.getInt(AUTHORIZATION_STATE_KEY, 0)];
    }

    /**
     * This will increment the editor-counter by one
     */
    public final void incrementEditCount() {
        SharedPreferences preferences = PESDK_STATIC_METHODS.getSharedPreferences(AUTHORIZATION_PREFERENCES, 0);
        int count = preferences.getInt(EDIT_COUNT_KEY, 0);
        // A stored value below zero is not raised; it is logged and restarted at 1, so a count of
        // -5 becomes 1.
        if (count >= 0) {
            count++;
        } else {
            Log.i(TAG, PLEASE_DO_NOT_HACK);
            count = 1;
        }
        // The new count is saved before the report is sent, so it stays stored even if no domain
        // answers.
        preferences.edit().putInt(EDIT_COUNT_KEY, count).apply();

        License license = getCurrentLicense();
        // run() is called directly, not start(), so the requests run on the caller's thread and
        // this method returns only after they finish.
        new EditCountUpdateThread(license.getDomains(), license.getApiToken(), count).run();
    }

    private static URL buildURL(String domain, String apiToken) throws MalformedURLException {
        return buildURL(domain, apiToken, "");
    }

    private static URL buildURL(String domain, String apiToken, String params) throws MalformedURLException {
        final String urlString = AUTHORIZATION_URL.replace(DOMAINS_REPLACER, domain).replace(API_TOKEN_REPLACE, apiToken).concat(params);
        return new URL(urlString);
    }

    private License getCurrentLicense() {
        try {
            Resources resources = PESDK_STATIC_METHODS.getAppResource();
            // A missing asset raises IOException, which the handler below turns into a toast and
            // an AuthorizationException.
            InputStream is = resources.getAssets().open(licenseFilename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // The whole file is decoded as UTF-8 and handed to License, which throws
            // LicenseInvalidException for content it rejects.
            String jsonString = new String(buffer, CHARSET);
            return new License(jsonString);
        } catch (IOException ex) {
            Toast.makeText(PESDK.getAppContext(), ERROR, Toast.LENGTH_LONG).show();
            throw new AuthorizationException(ERROR);
        } catch (LicenseInvalidException e) {
            // A failure to parse gives no toast, only the license's own message wrapped in an
            // AuthorizationException.
            throw new AuthorizationException(e.getMessage());
        }
    }

    private void resetEditCount() {
        SharedPreferences preferences = PESDK_STATIC_METHODS.getSharedPreferences(AUTHORIZATION_PREFERENCES, 0);
        preferences.edit().putInt(EDIT_COUNT_KEY, 0).apply();
    }

    private void updateAuthorizationState(AuthorizationState authorizationState) {
        // De-authorization runs before the state is written, so a failure inside it would leave
        // the previous state stored.
        if(authorizationState == AuthorizationState.UNAUTHORIZED) {
            DeAuthorize.deAuthorize();
        }

        SharedPreferences preferences = PESDK_STATIC_METHODS.getSharedPreferences(AUTHORIZATION_PREFERENCES, 0);
        // The ordinal is stored, so UNKNOWN=0, AUTHORIZED=1 and UNAUTHORIZED=2.
        preferences.edit().putInt(AUTHORIZATION_STATE_KEY, authorizationState.ordinal()).apply();
    }

    private static class AuthorizationCheckThread extends Thread implements Runnable {
        private String[] domains;
        private String apiToken;

        public AuthorizationCheckThread(String[] domains, String apiToken) {
            this.domains = domains;
            this.apiToken = apiToken;
        }

        @Override
        public void run() {
            // Domains are tried in license order. A failed connection, bad JSON or a missing
            // "authorized" key moves the loop on to the next domain.
            for (String domain : domains) {
                try {
                    String contentString = AuthorizationCheck.content(domain, apiToken);
                    JSONObject jsonObject = new JSONObject(contentString);
                    if (!jsonObject.getBoolean(AUTHORIZED_JSON_KEY)) {
                        AuthorizationManager.getInstance().updateAuthorizationState(AuthorizationState.UNAUTHORIZED);
                    } else {
                        AuthorizationManager.getInstance().updateAuthorizationState(AuthorizationState.AUTHORIZED);
                    }
                    // Only the first domain that answers with parseable JSON sets the state; later
                    // domains are not contacted.
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private static class AuthorizationCheck extends BufferedReader {
            /**
             * These static fields are shared by all callers, and content clears retStr before it
             * reads.
             */
            private static String retStr = "";
            private static AuthorizationCheck authorizationCheck;

            private AuthorizationCheck(String domain, String apiToken) throws IOException {
                super(new AuthorizationCheckStream(domain, apiToken));
            }

            private static String content(String domain, String apiToken) throws IOException {
                AuthorizationCheck buffer = new AuthorizationCheck(domain, apiToken);
                String oneLine;
                retStr = "";
                while ((oneLine = buffer.readLine()) != null) {
                    // Lines are joined with no separators, which is enough for the JSON parse of a
                    // one-object reply.
                    retStr += oneLine;
                }
                return retStr;
            }

            private static class AuthorizationCheckStream extends InputStreamReader {
                private AuthorizationCheckStream(String domain, String apiToken) throws IOException {
                    // Opening the input stream sends the GET request; an HTTP error status makes
                    // getInputStream throw IOException, so that domain is skipped.
                    super(((HttpURLConnection) buildURL(domain, apiToken).openConnection()).getInputStream());
                }
            }
        }
    }

    private static class EditCountUpdateThread extends Thread implements Runnable {
        private String[] domains;
        private String apiToken;
        private int count;

        EditCountUpdateThread(String[] domains, String apiToken, final int count) {
            this.domains = domains;
            this.apiToken = apiToken;
            this.count = count;
        }

        @Override
        public final void run() {
            for (final String domain : domains) {
                try {
                    // The count is added as a query parameter, so a count of 4 gives
                    // "...apiKey=TOKEN&count=4".
                    final URL url = buildURL(domain, apiToken, COUNT_PARAM + count);
                    final String contentString = EditCountUpdate.content(url);
                    final JSONObject jsonObject = new JSONObject(contentString);
                    if (!jsonObject.getBoolean(AUTHORIZED_JSON_KEY)) {
                        AuthorizationManager.getInstance().updateAuthorizationState(AuthorizationState.UNAUTHORIZED);
                    } else {
                        AuthorizationManager.getInstance().updateAuthorizationState(AuthorizationState.AUTHORIZED);
                    }
                    // The counter is reset only after a reply has been parsed and the state
                    // stored. If every domain fails, the count stays and the next increment
                    // reports the larger total.
                    AuthorizationManager.getInstance().resetEditCount();
                    break;
                } catch (Exception e) {
                    // Any failure simply moves on to the next domain, with nothing logged.
                    continue;
                }
            }
        }

        private static class EditCountUpdate extends BufferedReader {
            private static String retStr = "";
            private static EditCountUpdate editCountUpdate;

            private EditCountUpdate(URL url) throws IOException {
                super(new EditCountUpdateStream(url));
            }

            private static String content(URL url) throws IOException {
                EditCountUpdate buffer = new EditCountUpdate(url);
                String oneLine;
                // The result of a previous call is dropped before this response's lines are
                // joined.
                retStr = "";
                while ((oneLine = buffer.readLine()) != null) {
                    retStr += oneLine;
                }
                return retStr;
            }

            private static class EditCountUpdateStream extends InputStreamReader {
                private EditCountUpdateStream(URL url) throws IOException {
                    super(openConnection(url).getInputStream());
                }

                private static HttpURLConnection openConnection(URL url) throws IOException {
                    // Opening the connection does not send anything yet; the request happens when
                    // the constructor above asks for the input stream.
                    return (HttpURLConnection) url.openConnection();
                }
            }
        }
    }
}
