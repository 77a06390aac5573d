package melviza.core;

/** Cancels what it was given. */
public interface CancelableTask {
    void invoke();
}
