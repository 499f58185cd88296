package app.update;

public final class UpdateState {
    public final String status, message;
    public final int progress;
    public final UpdateRelease release;

    public UpdateState(String s, String m, int p, UpdateRelease r) {
        status = s; message = m; progress = p; release = r;
    }

    /**
     * Busy means downloading, verifying or installing. "ready", a null status and anything else
     * count as idle.
     */
    public boolean isBusy() {
        return "downloading".equals(status) || "verifying".equals(status)
                || "installing".equals(status);
    }
}
