package melviza.core;

/** The built-in message info factories; none is built in here, so it supports no class. */
public final class DefaultFactories {
    /**
     * The shared NO_ADAPTER instance, not a new factory.
     */
    public static final MessageInfoFactory instance = ProtoRegistry.NO_ADAPTER;
}
