/*
 * Exception that carries only a message, built on BaseException.
 */
package melviza.core;

public final class ProtoException extends BaseException {
    private static final long serialVersionUID = 3283890091615336259L;

    public ProtoException(String msg) {
        super(msg);
    }
}
