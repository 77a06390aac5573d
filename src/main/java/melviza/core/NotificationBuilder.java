/*
 * Collects a notification's parts, then build copies them into a Notification.Builder for the
 * channel. The small icon and the flags live in a plain Notification, and the flags are ORed onto
 * the built notification afterwards.
 */
package melviza.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.os.Bundle;

import java.util.ArrayList;

/** Collects the fields of a notification and builds an android.app.Notification from them. */
public final class NotificationBuilder {
    /** Texts longer than this are cut. */
    public static final int MAX_CHARSEQUENCE_LENGTH = 5120;

    public final Context context;
    public final String channelId;
    /** Holds the small icon (notification.icon) and the flags. */
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public int priority;
    public int visibility;
    public PendingIntent contentIntent;
    public final ArrayList<Notification.Action> actions = new ArrayList<>();
    public final Bundle extras = new Bundle();

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence limitLength(CharSequence text) {
        // Cuts a text to its first 5120 characters; null and shorter texts pass through unchanged.
        if (text != null && text.length() > MAX_CHARSEQUENCE_LENGTH) {
            return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }
        return text;
    }

    public void addFlag(int flag) {
        notification.flags |= flag;
    }

    public void addAction(int icon, CharSequence title, PendingIntent intent) {
        // The title is cut to the length limit, and the icon is loaded as a resource id from this
        // context's package.
        actions.add(new Notification.Action.Builder(Icon.createWithResource(context, icon), limitLength(title), intent).build());
    }

    public void addExtras(Bundle more) {
        if (more != null) extras.putAll(more);
    }

    public Notification build() {
        Notification.Builder b = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setPriority(priority)
                .setVisibility(visibility)
                .setContentIntent(contentIntent)
                .addExtras(extras);
        for (Notification.Action action : actions) {
            b.addAction(action);
        }
        Notification n = b.build();
        // OR keeps the flags that Notification.Builder set and adds the ones collected through
        // addFlag.
        n.flags |= notification.flags;
        return n;
    }
}
