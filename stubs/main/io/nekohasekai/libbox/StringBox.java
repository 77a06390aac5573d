// Stand-in for the sing-box engine binding (libbox): a boxed string value.
package io.nekohasekai.libbox;

public final class StringBox {
    private final String value;

    public StringBox(String value) { this.value = value; }

    public String getValue() { return value; }
}
