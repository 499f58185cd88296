package app.update;

/**
 * A failure of the adb protocol itself: a refused stream, a malformed packet or a pairing that did
 * not complete.
 */
public class AdbException extends Exception {

    public AdbException(String message) {
        super(message);
    }
}
