package melviza.core;

/** Told when a scroll reaches a limit and as it progresses. */
public interface ScrollCallback {
    void onScrollLimit(int inputDeviceId, int source, int axis, boolean isStart);

    void onScrollProgress(int inputDeviceId, int source, int axis, int deltaInPixels);
}
