package melviza.core;

/** The kind of media a picker offers. */
public final class MediaType {
}
