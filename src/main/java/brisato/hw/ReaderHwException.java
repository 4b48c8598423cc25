package brisato.hw;

/**
 * The reader's hardware could not be reached.
 */
public class ReaderHwException extends Exception {
    public ReaderHwException(String message) {
        super(message);
    }
}
