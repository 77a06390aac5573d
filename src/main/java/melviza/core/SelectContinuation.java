package melviza.core;

/** The continuation of a select clause. */
public interface SelectContinuation {
}
