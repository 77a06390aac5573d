// Stand-in for the sing-box engine binding (libbox): receives the status client's reports.
package io.nekohasekai.libbox;

public interface CommandClientHandler {
    void writeStatus(StatusMessage message);
}
