package melviza.core;

/** Small tasks posted to a thread, chosen by kind: 7 drains a core's stderr, 8 reports a core error, 21 sends sing-box events. */
public final class MainThreadTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    public MainThreadTask(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 7: {
                // KIND 7: to be written
                return;
            }
            case 8: {
                // KIND 8: to be written
                return;
            }
            case 21: {
                // KIND 21: to be written
                return;
            }
            default:
                return;
        }
    }
}
