package cc.melviza.app.notifications

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NotificationManager private constructor(private val context: Context) {
    
    companion object {
        private const val TAG = "NotificationManager"
        private const val PREFS_NAME = "notification_preferences"
        private const val API_BASE_URL = "https://api.service.example/"
        
        @Volatile
        private var INSTANCE: NotificationManager? = null
        
        fun getInstance(context: Context): NotificationManager {
            // Double-checked locking: the @Volatile read skips the lock once set, and the second
            // null check inside the lock stops two threads from each building an instance.
            return INSTANCE ?: synchronized(this) {
                // Holds the application context, not the caller's, so the singleton never keeps an
                // Activity alive.
                INSTANCE ?: NotificationManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    private val popupManager = PopupNotificationManager(context)
    
    // API service
    private val notificationApi: NotificationApi = Retrofit.Builder()
        .baseUrl(API_BASE_URL)
        .addConverterFactory(GsonConverterFactory.create(Gson()))
        .build()
        .create(NotificationApi::class.java)
    
    /**
     * Get FCM token for push notifications
     */
    fun getFcmToken(): String? {
        return preferences.getString("fcm_token", null)
    }
    
    /**
     * Get notification preferences
     */
    fun getPreferences(): NotificationPreferences {
        // Corrupt or incompatible stored JSON falls back to defaults instead of throwing, so
        // callers always get a usable value.
        return try {
            val json = preferences.getString("preferences", null)
            if (json != null) {
                gson.fromJson(json, NotificationPreferences::class.java)
            } else {
                getDefaultPreferences()
            }
        } catch (e: Exception) {
            // Only the message is logged; the stored JSON stays in place and will fail the same
            // way on the next read until it is overwritten.
            Log.w(TAG, "Error loading preferences: ${e.message}")
            getDefaultPreferences()
        }
    }
    
    /**
     * Get unread notification count
     */
    suspend fun getUnreadCount(): Int {
        // Every failure (HTTP error, success=false, missing body, exception) reads as 0, so
        // callers cannot tell "no unread" from "unknown".
        return try {
            val response = notificationApi.getUnreadCount()
            if (response.isSuccessful && response.body()?.success == true) {
                // Reads unreadCount from the first element of data, so an empty list also yields
                // 0.
                response.body()?.data?.unreadCount ?: 0
            } else {
                Log.w(TAG, "Failed to get unread count")
                0
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error getting unread count: ${e.message}")
            0
        }
    }
    
    /**
     * Load notifications from server
     */
    suspend fun loadNotifications(page: Int = 1, limit: Int = 20): List<AppNotification> {
        // Returns an empty list on any failure, indistinguishable from a page with no
        // notifications.
        return try {
            val response = notificationApi.getNotifications(page = page, limit = limit)
            if (response.isSuccessful) {
                if (response.body()?.success == true) {
                    val serverNotifications = response.body()?.data ?: emptyList()
                    Log.d(TAG, "Loaded ${serverNotifications.size} notifications from server")
                    serverNotifications
                } else {
                    Log.w(TAG, "Failed to load notifications from server")
                    emptyList()
                }
            } else {
                Log.e(TAG, "HTTP error loading notifications: ${response.code()}")
                emptyList()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error loading notifications: ${e.message}")
            emptyList()
        }
    }
    
    /**
     * Mark notification as read
     */
    suspend fun markAsRead(notificationId: Int): Boolean {
        // Both HTTP success and a body with success=true are required; anything else returns
        // false.
        return try {
            val response = notificationApi.markAsRead(notificationId)
            if (response.isSuccessful && response.body()?.success == true) {
                true
            } else {
                Log.w(TAG, "Failed to mark notification as read: $notificationId")
                false
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error marking notification as read: ${e.message}")
            false
        }
    }
    
    /**
     * Mark all notifications as read
     */
    suspend fun markAllAsRead(): Boolean {
        return try {
            val response = notificationApi.markAllAsRead()
            if (response.isSuccessful && response.body()?.success == true) {
                true
            } else {
                Log.w(TAG, "Failed to mark all notifications as read")
                false
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error marking all notifications as read: ${e.message}")
            false
        }
    }
    
    /**
     * Update notification preferences on server
     */
    suspend fun updatePreferencesOnServer(preferences: NotificationPreferences): Boolean {
        // The local copy is written only after the server accepts it, so a failed update leaves
        // local preferences unchanged.
        return try {
            val response = notificationApi.updatePreferences(preferences)
            if (response.isSuccessful && response.body()?.success == true) {
                savePreferences(preferences)
                true
            } else {
                Log.w(TAG, "Failed to update preferences on server")
                false
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error updating preferences on server: ${e.message}")
            false
        }
    }
    
    /**
     * Save notification preferences locally
     */
    fun savePreferences(prefs: NotificationPreferences) {
        // apply() writes to disk asynchronously; the in-memory value is visible to
        // getPreferences() at once, but errors from the disk write are not reported here.
        try {
            val json = gson.toJson(prefs)
            preferences.edit()
                .putString("preferences", json)
                .apply()
        } catch (e: Exception) {
            Log.w(TAG, "Error saving preferences: ${e.message}")
        }
    }
    
    
    /**
     * Show popup notification
     */
    fun showPopupNotification(notification: AppNotification) {
        popupManager.showPopupNotification(notification)
    }
    
    /**
     * Get default notification preferences
     */
    private fun getDefaultPreferences(): NotificationPreferences {
        // Used whenever nothing valid is stored; quiet hours have no start or end set.
        return NotificationPreferences(
            push = PushSettings(
                enabled = true,
                news = true,
                updates = true,
                security = true,
                marketing = false
            ),
            popup = PopupSettings(
                enabled = true,
                news = true,
                updates = true,
                security = true,
                marketing = false
            ),
            general = GeneralSettings(
                sound = true,
                vibration = true,
                quietHoursStart = null,
                quietHoursEnd = null
            )
        )
    }
    
}
