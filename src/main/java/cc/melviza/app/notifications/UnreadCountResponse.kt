package cc.melviza.app.notifications

import melviza.core.JsonName

/**
 * Maps the snake_case JSON key unread_count onto the camelCase Kotlin property.
 */
data class UnreadCountResponse(
    @field:JsonName("unread_count") val unreadCount: Int,
)
