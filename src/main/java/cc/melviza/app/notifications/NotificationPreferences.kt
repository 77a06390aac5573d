package cc.melviza.app.notifications

import com.google.gson.annotations.SerializedName

/**
 * Stored locally as JSON under "preferences" and sent to the server as is, so the SerializedName keys
 * must match both.
 */
data class NotificationPreferences(
    @SerializedName("push") val push: PushSettings,
    @SerializedName("popup") val popup: PopupSettings,
    @SerializedName("general") val general: GeneralSettings
)
