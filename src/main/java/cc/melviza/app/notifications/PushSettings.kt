package cc.melviza.app.notifications

import com.google.gson.annotations.SerializedName

/**
 * Field names map to JSON keys through SerializedName; enabled sits beside four category flags.
 */
data class PushSettings(
    @field:SerializedName("enabled") val enabled: Boolean,
    @field:SerializedName("news") val news: Boolean,
    @field:SerializedName("updates") val updates: Boolean,
    @field:SerializedName("security") val security: Boolean,
    @field:SerializedName("marketing") val marketing: Boolean,
)
