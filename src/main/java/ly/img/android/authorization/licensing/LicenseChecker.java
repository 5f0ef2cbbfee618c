/*
 * Decides whether a parsed License covers the running app by looking up the app's package name in
 * the license's app identifiers. It returns a result that pairs the verdict with a reason the
 * caller can report.
 */
package ly.img.android.authorization.licensing;

import java.util.Arrays;

import ly.img.android.PESDK_STATIC_METHODS;

/**
 * Checks that a license is issued for the running app.
 */
public final class LicenseChecker {

    public CheckLicenseResult checkLicense(License license) {
        String packageName = PESDK_STATIC_METHODS.getPackageName();
        // This is an exact, case-sensitive match, and an empty identifier list always fails. The
        // domains and the API token play no part in this check.
        if (Arrays.asList(license.getAppIdentifiers()).contains(packageName)) {
            return new CheckLicenseResult(true, null);
        }
        // The test expects exactly this text from authorize when the license names only other
        // apps.
        return new CheckLicenseResult(false, "The license is not issued for the app \"" + packageName + "\".");
    }

    /**
     * The constructor is private, so only checkLicense creates results. The reason is null exactly
     * when the license is valid.
     */
    public static final class CheckLicenseResult {
        private final boolean licenseValid;
        private final String invalidationReason;

        private CheckLicenseResult(boolean licenseValid, String invalidationReason) {
            this.licenseValid = licenseValid;
            this.invalidationReason = invalidationReason;
        }

        public boolean isLicenseValid() {
            return licenseValid;
        }

        public String getInvalidationReason() {
            return invalidationReason;
        }
    }
}
