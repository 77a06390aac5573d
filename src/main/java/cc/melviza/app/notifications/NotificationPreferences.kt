package cc.melviza.app.notifications

import melviza.core.JsonName

/**
 * Stored locally as JSON under "preferences" and sent to the server as is, so the JsonName keys
 * must match both.
 */
data class NotificationPreferences(
    @JsonName("push") val push: PushSettings,
    @JsonName("popup") val popup: PopupSettings,
    @JsonName("general") val general: GeneralSettings
)
