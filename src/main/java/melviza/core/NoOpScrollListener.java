/*
 * Implements ScrollCallback with empty final handlers, so scroll limit and progress events are
 * ignored; the int constructor argument is unused.
 */
package melviza.core;

public class NoOpScrollListener implements ScrollCallback {

  private NoOpScrollListener() {
  }

  public NoOpScrollListener(int i) {
    this();
  }

  @Override
  public final void onScrollLimit(int i, int i2, int i3, boolean z) {
  }

  @Override
  public final void onScrollProgress(int i, int i2, int i3, int i4) {
  }
}
