package kd.bos.exception;

/** Stand-in for the platform's KDException: an unchecked platform error. */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }
}
