package melviza.core;

import android.os.Build;

/** Defaults of the media picker. */
public final class PickerDefaults {
    public static final PickerDefaults INSTANCE = new PickerDefaults();

    public static final class MediaTypeDefaults {
        public static final MediaType DEFAULT = new MediaType();
    }

    public static class SelectionMode {
        public static final class Single extends SelectionMode {
            /**
             * Every default Single is this one shared instance.
             */
            public static final Single DEFAULT = new Single();
        }
    }

    public static final class Features {
        /** The system photo picker and its limit come with API 33. */
        public static boolean isSystemPickerAvailable() {
            // 33 is Android 13; on older devices this is false.
            return Build.VERSION.SDK_INT >= 33;
        }
    }
}
