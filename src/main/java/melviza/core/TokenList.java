package melviza.core;

import java.util.List;

/** The tokens of an input. */
public final class TokenList {
    public List tokens;
}
