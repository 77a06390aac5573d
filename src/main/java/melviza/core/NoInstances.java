package melviza.core;

public abstract class NoInstances {
  // The int argument is ignored; subclasses are constructed through this constructor.
  public NoInstances(int unused) {
    this();
  }

  private NoInstances() {}
}
