/*
 * Immutable snapshot of the update status, message, progress and release. A state counts as busy
 * while downloading, verifying or installing; any other status, including null, is not busy.
 */
package app.update;

public final class UpdateState {
    public final String status, message;
    public final int progress;
    public final UpdateRelease release;

    public UpdateState(String status, String message, int progress, UpdateRelease release) {
        this.status = status; this.message = message; this.progress = progress; this.release = release;
    }

    public boolean isBusy() {
        return "downloading".equals(status) || "verifying".equals(status)
                || "installing".equals(status);
    }
}
