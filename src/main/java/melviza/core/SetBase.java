package melviza.core;

/** Base of the set helpers. */
public class SetBase {
}
