/*
 * Checked exception for a lost bridge connection; the no-argument form carries a fixed message and
 * no cause.
 */
package app.update;

public final class ShizukuDisconnectedException extends Exception {
    public ShizukuDisconnectedException() {
        super("Shizuku 后台未连接，请点击重新连接", null);
    }

    public ShizukuDisconnectedException(String message, Throwable cause) {
        super(message, cause);
    }
}
