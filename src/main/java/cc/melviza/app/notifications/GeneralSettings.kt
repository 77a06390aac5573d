package cc.melviza.app.notifications

import melviza.core.JsonName

/**
 * General settings
 */
data class GeneralSettings(
    @JsonName("sound")
    val sound: Boolean,
    @JsonName("vibration")
    val vibration: Boolean,
    @JsonName("quiet_hours_start")
    val quietHoursStart: String?,
    @JsonName("quiet_hours_end")
    val quietHoursEnd: String?
)
