package cc.melviza.app.notifications

import com.google.gson.annotations.SerializedName

/**
 * data is a list even for the unread-count call; the client reads unreadCount from its first item.
 */
data class NotificationResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: List<AppNotification>,
    @SerializedName("unread_count") val unreadCount: Int
)
