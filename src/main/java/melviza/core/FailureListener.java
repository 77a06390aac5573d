package melviza.core;

/** Told of the failure that ends a channel. */
public interface FailureListener {
    void onFailure(Throwable cause);
}
