// Stand-in for the outside utility library's stringprep exception: a JID that can't be prepared.
package telnolor.util.stringprep;

public class TelnolorStringprepException extends Exception {

    private static final long serialVersionUID = 1L;

    public TelnolorStringprepException(String message, Throwable cause) {
        super(message, cause);
    }
}
