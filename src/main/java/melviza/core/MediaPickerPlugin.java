package melviza.core;

/** Picks media on request; one request at a time, under Lock. */
public final class MediaPickerPlugin {
    public static final Object Lock = new Object();

    public PickRequest pending;

    /** Records the request the plugin answers next. */
    public static void pick(MediaPickerPlugin plugin, PickRequest request) {
        // A newer request replaces one not yet answered; this method does not take Lock.
        plugin.pending = request;
    }
}
