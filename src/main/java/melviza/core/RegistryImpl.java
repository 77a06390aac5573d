package melviza.core;

/** The message info factories, asked in order. */
public final class RegistryImpl {
    /**
     * Unset here, so it is null until a caller fills it.
     */
    public MessageInfoFactory[] factories;
}
