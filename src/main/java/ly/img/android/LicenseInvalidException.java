/*
 * Checked, so code that builds a License from text must handle a file that is not a readable
 * license.
 */
package ly.img.android;

/**
 * Thrown when a license file can not be read as a license.
 */
public class LicenseInvalidException extends Exception {

    public LicenseInvalidException(String message) {
        super(message);
    }
}
