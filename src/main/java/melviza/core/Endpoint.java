package melviza.core;

/** One end of a channel. */
public final class Endpoint {
}
