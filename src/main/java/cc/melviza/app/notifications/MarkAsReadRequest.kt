package cc.melviza.app.notifications

import melviza.core.JsonName

/**
 * Mark as read request
 */
data class MarkAsReadRequest(
    @JsonName("notification_id")
    val notificationId: Int
)
