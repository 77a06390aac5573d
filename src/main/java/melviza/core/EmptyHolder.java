/*
 * Can only be built through the int constructor, which ignores its argument.
 */
package melviza.core;

public final class EmptyHolder {

  public EmptyHolder(int i) {
    this();
  }

  private EmptyHolder() {}
}
