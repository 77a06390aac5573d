/*
 * Forwards invoke unchanged to the wrapped handler; invoke never reads the stored options.
 */
package melviza.core;

/** Passes each call on to the wrapped handler. */
public final class WrappedRequest implements ElementHandler {
    public final ElementHandler handler;

    public final Object options;

    public WrappedRequest(ElementHandler handler, Object options) {
        this.handler = handler;
        this.options = options;
    }

    @Override
    public final Object invoke(Object element, Object context) {
        return this.handler.invoke(element, context);
    }
}
