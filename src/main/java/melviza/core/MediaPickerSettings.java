/*
 * Holds picker options: media type, maximum item count and selection mode. The no-arg constructor
 * and the Builder compute the same item limit: the system's pick-images limit when the system
 * picker is available, else Integer.MAX_VALUE. build checks media type and selection for null and
 * copies the builder's values into a new settings object. Only the media type can be changed on
 * the builder.
 */
package melviza.core;

import android.provider.MediaStore;

public final class MediaPickerSettings {
    public MediaType mediaType = PickerDefaults.MediaTypeDefaults.DEFAULT;
    public int maxItems;
    public PickerDefaults.SelectionMode selection;
    public static final class Builder {
        public MediaType mediaType = PickerDefaults.MediaTypeDefaults.DEFAULT;
        public final int maxItems;
        /**
         * maxItems and selection are final here, so every built object gets the default limit and
         * single selection.
         */
        public final PickerDefaults.SelectionMode.Single selection;

        public Builder() {
            int pickImagesMaxLimit;
            PickerGlobals.INSTANCE.getClass();
            PickerDefaults.INSTANCE.getClass();
            // Queries the platform limit only when the system picker reports it is available.
            if (PickerDefaults.Features.isSystemPickerAvailable()) {
                pickImagesMaxLimit = MediaStore.getPickImagesMaxLimit();
            } else {
                pickImagesMaxLimit = Integer.MAX_VALUE;
            }
            this.maxItems = pickImagesMaxLimit;
            this.selection = PickerDefaults.SelectionMode.Single.DEFAULT;
        }

        public final MediaPickerSettings build() {
            MediaPickerSettings mediaPickerSettings = new MediaPickerSettings();
            MediaType mediaType = this.mediaType;
            // Null is rejected before assignment, so a built object never carries a null media
            // type.
            ArgChecks.requireNotNullParam(mediaType, "<set-?>");
            mediaPickerSettings.mediaType = mediaType;
            mediaPickerSettings.maxItems = this.maxItems;
            PickerDefaults.SelectionMode.Single single = this.selection;
            ArgChecks.requireNotNullParam(single, "<set-?>");
            mediaPickerSettings.selection = single;
            return mediaPickerSettings;
        }

        public final void setMediaType(MediaType mediaType) {
            ArgChecks.requireNotNullParam(mediaType, "mediaType");
            this.mediaType = mediaType;
        }
    }

    /**
     * Uses the same default-limit logic as the Builder for directly constructed settings.
     */
    public MediaPickerSettings() {
        int maxItems;
        PickerGlobals.INSTANCE.getClass();
        PickerDefaults.INSTANCE.getClass();
        if (PickerDefaults.Features.isSystemPickerAvailable()) {
            maxItems = MediaStore.getPickImagesMaxLimit();
        } else {
            maxItems = Integer.MAX_VALUE;
        }
        this.maxItems = maxItems;
        this.selection = PickerDefaults.SelectionMode.Single.DEFAULT;
    }
}
