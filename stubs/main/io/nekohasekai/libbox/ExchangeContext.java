// Stand-in for the sing-box engine binding (libbox): one DNS exchange: keeps its answer or error; cancel runs the hook set by onCancel.
package io.nekohasekai.libbox;

public final class ExchangeContext {
    public byte[] answer;
    public int errno;
    private Func cancelHook;

    public void rawSuccess(byte[] message) { answer = message; }

    public void errnoCode(int code) { errno = code; }

    public void onCancel(Func hook) { cancelHook = hook; }

    public void cancel() {
        if (cancelHook != null) cancelHook.invoke();
    }
}
