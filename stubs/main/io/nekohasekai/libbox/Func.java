// Stand-in for the sing-box engine binding (libbox): a callback the engine runs.
package io.nekohasekai.libbox;

public interface Func {
    void invoke();
}
