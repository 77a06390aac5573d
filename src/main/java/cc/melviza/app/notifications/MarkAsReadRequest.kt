package cc.melviza.app.notifications

import com.google.gson.annotations.SerializedName

/**
 * Mark as read request
 */
data class MarkAsReadRequest(
    @SerializedName("notification_id")
    val notificationId: Int
)
