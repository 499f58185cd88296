package app.update;

/**
 * Passes requestCode and grantResult to the target's dispatcher, and every kind takes the same path.
 * target.target must be an ActivityDispatcher, or the cast throws.
 */
public final class CallbackRunnable implements Runnable {

    public final HandlerBinding target;
    public final int requestCode;
    public final int grantResult;
    public final int kind;

    public CallbackRunnable(HandlerBinding target, int requestCode, int grantResult, int kind) {
        this.kind = kind;
        this.target = target;
        this.requestCode = requestCode;
        this.grantResult = grantResult;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ((ActivityDispatcher) target.target).dispatch(requestCode, grantResult);
                break;
            }
            default: {
                ((ActivityDispatcher) target.target).dispatch(requestCode, grantResult);
                break;
            }
        }
    }
}
