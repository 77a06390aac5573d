package cc.melviza.app.notifications

import com.google.gson.annotations.SerializedName

/**
 * General settings
 */
data class GeneralSettings(
    @SerializedName("sound")
    val sound: Boolean,
    @SerializedName("vibration")
    val vibration: Boolean,
    @SerializedName("quiet_hours_start")
    val quietHoursStart: String?,
    @SerializedName("quiet_hours_end")
    val quietHoursEnd: String?
)
