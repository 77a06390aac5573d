package melviza.core;

/** The context a suspended call runs in. */
public interface ContinuationContext {
}
