/*
 * Builds a parse error text lazily when invoked, choosing the format by kind.
 */
package melviza.core;

public final class ParseErrorMessage extends FunctionImpl implements ValueProvider {
    public final int kind;
    public final Object input;
    public final Object source;
    public final int index;
    public final Object detail;

    public ParseErrorMessage(Object input, Object source, int index, Object detail, int kind) {
        super(0);
        this.kind = kind;
        this.input = input;
        this.source = source;
        this.index = index;
        this.detail = detail;
    }

    @Override
    public final Object invoke() {
        // Kind 0 joins the input string, the text of the token at index and the detail's
        // description; any other kind reports the expected name and the source characters from
        // index up to the cursor's end. For example, source "abc", index 1 and end 3 give "but got
        // bc".
        switch (this.kind) {
            case 0:
                return "Can not interpret the string '" + ((String) this.input) + "" + ((Token) ((TokenList) this.source).tokens.get(this.index)).text + ": " + ((ErrorDetail) this.detail).describe();
            default:
                return "Expected " + ((ExpectedType) this.input).name + " but got " + ((CharSequence) this.source).subSequence(this.index, ((ParseCursor) this.detail).end).toString();
        }
    }
}
