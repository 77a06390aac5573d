/*
 * Decides whether an incoming AppNotification appears as an in-app dialog, and handles what the
 * user does with it. The decision reads the popup settings that the settings screen stores under
 * "preferences" in the same shared store, then checks the category and whether the app process is
 * in the foreground. Every way of closing the dialog marks the notification read through
 * NotificationManager, and the "Open" button also routes its action URL. Showing needs the context
 * to be an Activity, and marking read casts it to LifecycleOwner.
 */
package cc.melviza.app.notifications

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import com.google.gson.Gson
import melviza.core.ChannelLog

class PopupNotificationManager(private val context: Context) {
    companion object {
        private const val TAG = "PopupManager"
        /**
         * Same store name as NotificationSettingsActivity, which writes the settings read here.
         */
        private const val PREFS_NAME = "notification_preferences"
    }

    /**
     * Показать всплывающее уведомление
     */
    fun showPopupNotification(notification: AppNotification) {
        // Проверяем настройки уведомлений
        val preferences = getNotificationPreferences()
        // The checks run in order (master switch, category, foreground state, Activity context),
        // and the first one that fails drops the notification without showing anything.
        if (!preferences.popup.enabled) {
            return
        }

        // Проверяем категорию уведомления
        if (!isCategoryEnabled(preferences.popup, notification.category)) {
            notification.category
            return
        }

        // Проверяем состояние приложения
        if (!isAppInForeground()) {
            return
        }

        // Показываем диалог
        if (context is Activity) {
            showDialog(context, notification)
        } else {
            Log.e(TAG, "Context is not an Activity, cannot show popup")
        }
    }

    /**
     * The positive button marks the notification read and then opens its URL. The negative button
     * marks it read and dismisses the dialog. A cancel by back press or an outside tap also marks
     * it read. Dismissing through a button does not fire the cancel listener, so each path marks
     * the notification once.
     */
    private fun showDialog(
        activity: Activity,
        notification: AppNotification,
    ) {
        try {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(notification.title)
            builder.setMessage(notification.message)

            // Кнопка "Открыть"
            builder.setPositiveButton("Открыть") { _, _ ->
                // Помечаем как прочитанное
                markNotificationAsRead(notification.id)
                // Открываем действие если есть
                notification.actionUrl?.let { url ->
                    handleActionUrl(url)
                }
            }

            // Кнопка "Закрыть"
            builder.setNegativeButton("Закрыть") { dialog, _ ->
                // Помечаем как прочитанное при закрытии
                markNotificationAsRead(notification.id)
                dialog.dismiss()
            }

            val dialog = builder.create()

            // Обработчик закрытия без выбора
            dialog.setOnCancelListener {
                markNotificationAsRead(notification.id)
            }

            // Проверяем, что активность все еще активна
            if (!activity.isFinishing && !activity.isDestroyed) {
                dialog.show()
                notification.id
            }
        } catch (e: Exception) {
            ChannelLog.w("Error showing popup notification: ", e.message, TAG)
        }
    }

    private fun handleActionUrl(url: String) {
        try {
            when {
                url.startsWith("app://") -> {
                    handleDeepLink(url)
                }
                url.startsWith("http") -> {
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                    uri.host
                }
                else -> {
                    Log.w(TAG, "Unknown action URL format (length=${url.length})")
                }
            }
        } catch (e: Exception) {
            ChannelLog.w("Error handling action URL: ", e.message, TAG)
        }
    }

    private fun handleDeepLink(link: String) {
        try {
            when {
                link.contains("profile") -> {
                }
                link.contains("servers") -> {
                }
                link.contains("settings") -> {
                }
                link.contains("notifications") -> {
                }
                else -> {
                    Log.w(TAG, "Unknown deep link: $link")
                }
            }
        } catch (e: Exception) {
            ChannelLog.w("Error handling deep link: ", e.message, TAG)
        }
    }

    /**
     * True only when a process with this app's package name has IMPORTANCE_FOREGROUND. A null or
     * empty process list, or an exception, gives false, which suppresses the popup.
     */
    private fun isAppInForeground(): Boolean {
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningAppProcesses = activityManager.runningAppProcesses

            if (runningAppProcesses.isNullOrEmpty()) return false

            val packageName = context.packageName
            runningAppProcesses.any { process ->
                process.processName == packageName && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            }
        } catch (e: Exception) {
            ChannelLog.w("Error checking app foreground state: ", e.message, TAG)
            false
        }
    }

    /**
     * Categories not listed default to shown, so "promo" returns true.
     */
    private fun isCategoryEnabled(
        settings: PopupSettings,
        category: String,
    ): Boolean =
        when (category) {
            "marketing" -> settings.marketing
            "updates" -> settings.updates
            "news" -> settings.news
            "security" -> settings.security
            else -> true
        }

    /**
     * Runs on the context's lifecycleScope, so the call is cancelled if that lifecycle is
     * destroyed first.
     */
    private fun markNotificationAsRead(notificationId: Int) {
        (context as LifecycleOwner).lifecycleScope.launch {
            NotificationManager.getInstance(context).markAsRead(notificationId)
        }
    }

    /**
     * Read fresh on every notification, so a change saved on the settings screen applies to the
     * next popup. A missing or unparsable value gives the defaults.
     */
    private fun getNotificationPreferences(): NotificationPreferences {
        val sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val gson = Gson()

        return try {
            val prefsJson = sharedPrefs.getString("preferences", null)
            if (prefsJson != null) {
                gson.fromJson(prefsJson, NotificationPreferences::class.java)
            } else {
                getDefaultPreferences()
            }
        } catch (e: Exception) {
            ChannelLog.w("Error loading preferences: ", e.message, TAG)
            getDefaultPreferences()
        }
    }

    /**
     * Same values as NotificationSettingsActivity.getDefaultPreferences, so a missing store gives
     * the same result on both sides.
     */
    private fun getDefaultPreferences(): NotificationPreferences =
        NotificationPreferences(
            push =
                PushSettings(
                    enabled = true,
                    news = true,
                    updates = true,
                    security = true,
                    marketing = false,
                ),
            popup =
                PopupSettings(
                    enabled = true,
                    news = true,
                    updates = true,
                    security = true,
                    marketing = false,
                ),
            general =
                GeneralSettings(
                    sound = true,
                    vibration = true,
                    quietHoursStart = null,
                    quietHoursEnd = null,
                ),
        )
}
