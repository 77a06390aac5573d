package cc.melviza.app.notifications

import melviza.core.JsonName

/**
 * User notification
 */
data class AppNotification(
    @JsonName("id")
    val id: Int,
    @JsonName("notification_id")
    val notificationId: Int,
    @JsonName("title")
    val title: String,
    @JsonName("message")
    val message: String,
    @JsonName("notification_type")
    val notificationType: String,
    @JsonName("category")
    val category: String,
    @JsonName("image_url")
    val imageUrl: String?,
    @JsonName("action_url")
    val actionUrl: String?,
    @JsonName("extra_data")
    val extraData: Map<String, Any>?,
    @JsonName("status")
    val status: String,
    @JsonName("is_read")
    val isRead: Boolean,
    @JsonName("created_at")
    val createdAt: String
)
