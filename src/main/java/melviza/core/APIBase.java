package melviza.core;

/** Base of the API policies. */
public class APIBase {
}
