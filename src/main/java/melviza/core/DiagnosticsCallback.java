package melviza.core;

/** Told of results, which it logs and sets. */
public interface DiagnosticsCallback {
    void resetState();

    void logAndSetResult(int code, Object data);
}
