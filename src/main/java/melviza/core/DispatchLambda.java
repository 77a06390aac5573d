package melviza.core;

/** Line transforms of the TOML reader, by kind. */
public final class DispatchLambda implements Mapper {
    public final int kind;

    public final Object target;

    public DispatchLambda(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object apply(Object item) {
        switch (this.kind) {
            // Every kind takes this branch; target must be a MultilineStringParser or the cast
            // throws.
            default:
                // 8: a line of a multiline array loses its comment before the lines are joined.
                return TomlStrings.stripLine((String) item, ((MultilineStringParser) this.target).config.lenient);
        }
    }
}
