/*
 * Checked exception for a signature that cannot be verified, optionally carrying the underlying
 * cause.
 */
package telnolor.stats.collector;

public class SignatureException extends Exception {

    private static final long serialVersionUID = 1L;

    public SignatureException(String message) {
        super(message);
    }

    public SignatureException(String message, Exception ex) {
        super(message, ex);
    }
}
