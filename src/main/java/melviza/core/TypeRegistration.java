package melviza.core;

/**
 * Associates a {@link Class} with a {@link TypeAdapter}.
 */
public final class TypeRegistration {
  public final TypeAdapter adapter;
  public final Class type;

  public TypeRegistration(Class type, TypeAdapter adapter) {
    this.adapter = adapter;
    this.type = type;
  }
}
