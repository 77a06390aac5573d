// Stand-in for the sing-box engine binding (libbox): iterator handed across the binding.
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();
}
