// Stand-in for the sing-box engine binding (libbox): engine paths and log settings (kept; the stand-in writes nothing there).
package io.nekohasekai.libbox;

public final class SetupOptions {
    public String basePath, workingPath, tempPath;
    public boolean fixAndroidStack;
    public long logMaxLines;

    public void setBasePath(String v) { basePath = v; }

    public void setWorkingPath(String v) { workingPath = v; }

    public void setTempPath(String v) { tempPath = v; }

    public void setFixAndroidStack(boolean v) { fixAndroidStack = v; }

    public void setLogMaxLines(long v) { logMaxLines = v; }
}
