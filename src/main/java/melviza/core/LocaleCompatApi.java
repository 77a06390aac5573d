package melviza.core;

import android.os.Build;

/** The platform API level the locale code runs on. */
public final class LocaleCompatApi {
    public static final int level = Build.VERSION.SDK_INT;
}
