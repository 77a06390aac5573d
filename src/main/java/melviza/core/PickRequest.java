package melviza.core;

/** A request to pick media. */
public final class PickRequest {
}
