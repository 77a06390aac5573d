package melviza.core;

/** Told of results, which it logs and sets. */
public interface ObservableProvider {
    void resetState();

    void logAndSetResult(int code, Object data);
}
