package melviza.core;

/** A token that allows access to secret key material. */
public final class SecretKeyAccess {
}
