// Stand-in for the sing-box engine binding (libbox): iterator handed across the binding.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();

    String next();
}
