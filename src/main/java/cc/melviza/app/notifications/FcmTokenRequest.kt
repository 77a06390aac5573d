package cc.melviza.app.notifications

import melviza.core.JsonName

/**
 * FCM token update request
 */
data class FcmTokenRequest(
    @JsonName("fcm_token")
    val fcmToken: String
)
