package brisato.ccid;

/**
 * A reader could not be set up.
 */
public class ReaderException extends Exception {
    public ReaderException(String message) {
        super(message);
    }
}
