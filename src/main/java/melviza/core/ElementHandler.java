package melviza.core;

/** A function of two arguments that handles an element. */
public interface ElementHandler {
    Object invoke(Object element, Object context);
}
