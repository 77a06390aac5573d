package cc.melviza.app.notifications

import melviza.core.JsonName

/**
 * API response wrapper
 */
data class ApiResponse<T>(
    @JsonName("success")
    val success: Boolean,
    @JsonName("data")
    val data: T?,
    @JsonName("message")
    val message: String?
)
