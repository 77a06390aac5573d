package melviza.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The live-update setting of the ongoing tunnel notifications and their Disconnect action.
 * The flag is stored in shared preferences and is off until something sets it.
 */
public final class LiveUpdatePrefs {
    public static final String PREFS_NAME = "live_update";
    public static final String KEY_ENABLED = "enabled";
    /** The tunnel services' own stop action; the Disconnect action sends it back to the service. */
    public static final String ACTION_DISCONNECT = "STOP";
    /** Notification extra that asks Android 16 to promote an ongoing notification. */
    public static final String EXTRA_REQUEST_PROMOTED_ONGOING = "android.requestPromotedOngoing";

    /** Intent for the Disconnect action: the stop action to the service that posts the notification. */
    public static PendingIntent buildDisconnectIntent(Context context) {
        // Targets the class of the given context, so the context must be the service that posts
        // the notification.
        Intent intent = new Intent(context, context.getClass());
        intent.setAction(ACTION_DISCONNECT);
        // Immutable, so whoever sends it cannot fill in or change the stop intent.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public static boolean isPromotionEnabled(Context context) {
        // Reads the private preferences file on every call; nothing is cached.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
    }

    public static Bundle promotionExtras() {
        // A new Bundle on each call, so callers may add to it.
        Bundle extras = new Bundle();
        extras.putBoolean(EXTRA_REQUEST_PROMOTED_ONGOING, true);
        return extras;
    }

    /**
     * Called once a service is in the foreground with the given notification. None of these helpers
     * reads it back later, so nothing is recorded.
     */
    public static void updateForegroundState(Context context, int notificationId) {
    }
}
