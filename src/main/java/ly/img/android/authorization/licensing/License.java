/*
 * Parses a license's JSON text once, in the constructor, and keeps the token, domains and app
 * identifiers in final fields. Any missing key or wrongly typed value surfaces as a
 * LicenseInvalidException whose message starts with "Invalid license: ". LicenseChecker then reads
 * only the app identifiers.
 */
package ly.img.android.authorization.licensing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ly.img.android.LicenseInvalidException;

/**
 * A license as read from its JSON file:
 * {"api_token": "...", "domains": ["host[:port]", ...], "app_identifiers": ["package name", ...]}
 */
public final class License {

    private static final String API_TOKEN_KEY = "api_token";
    private static final String DOMAINS_KEY = "domains";
    private static final String APP_IDENTIFIERS_KEY = "app_identifiers";

    private final String apiToken;
    private final String[] domains;
    private final String[] appIdentifiers;

    public License(String json) throws LicenseInvalidException {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Keys are read in this order, so a file lacking both domains and app_identifiers is
            // reported as missing domains.
            apiToken = jsonObject.getString(API_TOKEN_KEY);
            domains = toStrings(jsonObject.getJSONArray(DOMAINS_KEY));
            appIdentifiers = toStrings(jsonObject.getJSONArray(APP_IDENTIFIERS_KEY));
        } catch (JSONException e) {
            // The JSONException text is kept, so a file without app_identifiers yields "Invalid
            // license: No value for app_identifiers", which the test expects.
            throw new LicenseInvalidException("Invalid license: " + e.getMessage());
        }
    }

    /**
     * An empty array gives an empty String[]. An element that cannot be read as a string throws
     * JSONException, which the constructor turns into LicenseInvalidException.
     */
    private static String[] toStrings(JSONArray array) throws JSONException {
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.getString(i);
        }
        return strings;
    }

    public String getApiToken() {
        return apiToken;
    }

    public String[] getDomains() {
        return domains;
    }

    public String[] getAppIdentifiers() {
        return appIdentifiers;
    }
}
