package melviza.core;

/** A token and its text. */
public final class Token {
    public String text;
}
