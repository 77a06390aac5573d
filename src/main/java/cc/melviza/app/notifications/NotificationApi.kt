package cc.melviza.app.notifications

import melviza.core.Body
import melviza.core.Delete
import melviza.core.Get
import melviza.core.Path
import melviza.core.Post
import melviza.core.Put
import melviza.core.Query
import retrofit2.Response

/**
 * Notification API service
 */
interface NotificationApi {

    /**
     * Get default notification preferences
     * GET /user/notifications/default-preferences
     */
    @Get("user/notifications/default-preferences")
    suspend fun getDefaultPreferences(): Response<ApiResponse<NotificationPreferences>>

    /**
     * Get user notification preferences
     * GET /user/notifications/preferences
     */
    @Get("user/notifications/preferences")
    suspend fun getPreferences(): Response<ApiResponse<NotificationPreferences>>

    /**
     * Update user notification preferences
     * PUT /user/notifications/preferences
     */
    @Put("user/notifications/preferences")
    suspend fun updatePreferences(@Body preferences: NotificationPreferences): Response<ApiResponse<NotificationPreferences>>

    /**
     * Update FCM token
     * POST /user/notifications/preferences/fcm-token
     */
    @Post("user/notifications/preferences/fcm-token")
    suspend fun updateFcmToken(@Body request: FcmTokenRequest): Response<ApiResponse<Unit>>

    /**
     * Get user notifications (paginated)
     * GET /user/notifications
     */
    @Get("user/notifications")
    suspend fun getNotifications(
        @Query("per_page") limit: Int = 20,
        @Query("page") page: Int = 1
    ): Response<NotificationResponse>

    /**
     * Mark notification as read
     * POST /user/notifications/{id}/read
     */
    @Post("user/notifications/{id}/read")
    suspend fun markAsRead(@Path("id") id: Int): Response<ApiResponse<Unit>>

    /**
     * Mark all notifications as read
     * POST /user/notifications/mark-all-read
     */
    @Post("user/notifications/mark-all-read")
    suspend fun markAllAsRead(): Response<ApiResponse<Unit>>

    /**
     * Delete a notification
     * DELETE /user/notifications/{id}
     */
    @Delete("user/notifications/{id}")
    suspend fun deleteNotification(@Path("id") id: Int): Response<ApiResponse<Unit>>

    /**
     * Get unread notification count
     * GET /user/notifications/unread-count
     */
    @Get("user/notifications/unread-count")
    suspend fun getUnreadCount(): Response<ApiResponse<UnreadCountResponse>>
}
