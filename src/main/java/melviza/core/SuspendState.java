package melviza.core;

/** State a suspended call saves across a resumption. */
public final class SuspendState {
}
