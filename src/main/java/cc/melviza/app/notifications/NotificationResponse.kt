package cc.melviza.app.notifications

import melviza.core.JsonName

/**
 * data is a list even for the unread-count call; the client reads unreadCount from its first item.
 */
data class NotificationResponse(
    @JsonName("success") val success: Boolean,
    @JsonName("data") val data: List<AppNotification>,
    @JsonName("unread_count") val unreadCount: Int
)
