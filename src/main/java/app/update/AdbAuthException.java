package app.update;

/**
 * adbd did not accept this app's key: the TLS connection ended before adbd sent its CNXN.
 */
public final class AdbAuthException extends AdbException {

    public AdbAuthException(String message) {
        super(message);
    }
}
