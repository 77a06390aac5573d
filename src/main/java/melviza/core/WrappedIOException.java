/*
 * Unchecked wrapper for IOException. The original stays in cause, and a mutable currentCause
 * starts as that same exception.
 */
package melviza.core;

import java.io.IOException;

/**
 * An unchecked wrapper for {@link IOException}.
 */
public final class WrappedIOException extends RuntimeException {
  public final IOException cause;

  public IOException currentCause;

  public WrappedIOException(IOException cause) {
    super(cause);
    this.cause = cause;
    this.currentCause = cause;
  }
}
