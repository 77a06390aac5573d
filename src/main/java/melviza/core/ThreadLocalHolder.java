/*
 * Non-instantiable holder for the constant NO_FLAGS, whose value is 0.
 */
package melviza.core;

public final class ThreadLocalHolder {
  public static final int NO_FLAGS;

  static {
    NO_FLAGS = 0;
    new ThreadLocal<>();
  }

  private ThreadLocalHolder() {
  }
}
