package cc.melviza.app.notifications

import com.google.gson.annotations.SerializedName

/**
 * API response wrapper
 */
data class ApiResponse<T>(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("data")
    val data: T?,
    @SerializedName("message")
    val message: String?
)
