/*
 * Unchecked, so callers of authorize need not declare it; its message carries the reason for the
 * failure.
 */
package ly.img.android;

/**
 * Thrown when the sdk can not be authorized.
 */
public class AuthorizationException extends RuntimeException {

    public AuthorizationException(String message) {
        super(message);
    }
}
