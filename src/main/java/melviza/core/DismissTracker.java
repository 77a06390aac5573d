package melviza.core;

import java.util.WeakHashMap;

/** Views being dismissed, kept weakly. */
public final class DismissTracker {
    public static final WeakHashMap viewMap = new WeakHashMap();
}
