/*
 * A thin WrapperBase subclass that passes its template source to the superclass constructor.
 */
package melviza.core;

public final class KeyTemplateWrapper extends WrapperBase {
    private KeyTemplateWrapper() {
        super(null);
        throw null;
    }

    public KeyTemplateWrapper(WrapperSource tmpl) {
        super(tmpl);
    }
}
