package app.update;

/**
 * Passes first and second to the target's dispatcher, and every kind takes the same path.
 * target.target must be an ActivityDispatcher, or the cast throws.
 */
public final class CallbackRunnable implements Runnable {

    public final HandlerBinding target;
    public final int first;
    public final int second;
    public final int kind;

    public CallbackRunnable(HandlerBinding target, int first, int second, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ((ActivityDispatcher) target.target).dispatch(first, second);
                break;
            }
            default: {
                ((ActivityDispatcher) target.target).dispatch(first, second);
                break;
            }
        }
    }
}
