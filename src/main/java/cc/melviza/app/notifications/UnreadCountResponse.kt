/*
 * Carries the unread notification count read from the JSON key unread_count.
 */
package cc.melviza.app.notifications

import com.google.gson.annotations.SerializedName

data class UnreadCountResponse(
    @field:SerializedName("unread_count") val unreadCount: Int,
)
