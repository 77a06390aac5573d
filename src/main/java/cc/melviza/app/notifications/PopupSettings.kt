package cc.melviza.app.notifications

import melviza.core.JsonName

/**
 * Field names map to JSON keys through JsonName; enabled sits beside four category flags.
 */
data class PopupSettings(
    @field:JsonName("enabled") val enabled: Boolean,
    @field:JsonName("news") val news: Boolean,
    @field:JsonName("updates") val updates: Boolean,
    @field:JsonName("security") val security: Boolean,
    @field:JsonName("marketing") val marketing: Boolean,
)
