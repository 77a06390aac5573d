package cc.melviza.app.notifications

import com.google.gson.annotations.SerializedName

/**
 * User notification
 */
data class AppNotification(
    @SerializedName("id")
    val id: Int,
    @SerializedName("notification_id")
    val notificationId: Int,
    @SerializedName("title")
    val title: String,
    @SerializedName("message")
    val message: String,
    @SerializedName("notification_type")
    val notificationType: String,
    @SerializedName("category")
    val category: String,
    @SerializedName("image_url")
    val imageUrl: String?,
    @SerializedName("action_url")
    val actionUrl: String?,
    @SerializedName("extra_data")
    val extraData: Map<String, Any>?,
    @SerializedName("status")
    val status: String,
    @SerializedName("is_read")
    val isRead: Boolean,
    @SerializedName("created_at")
    val createdAt: String
)
