package melviza.core;

/** Base of the flow collectors. */
public abstract class CollectorBase {
}
