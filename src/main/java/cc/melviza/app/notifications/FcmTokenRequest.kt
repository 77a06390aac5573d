package cc.melviza.app.notifications

import com.google.gson.annotations.SerializedName

/**
 * FCM token update request
 */
data class FcmTokenRequest(
    @SerializedName("fcm_token")
    val fcmToken: String
)
