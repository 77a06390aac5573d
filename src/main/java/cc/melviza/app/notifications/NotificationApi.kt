package cc.melviza.app.notifications

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.Response

/**
 * Notification API service
 */
interface NotificationApi {

    /**
     * Get default notification preferences
     * GET /user/notifications/default-preferences
     */
    @GET("user/notifications/default-preferences")
    suspend fun getDefaultPreferences(): Response<ApiResponse<NotificationPreferences>>

    /**
     * Get user notification preferences
     * GET /user/notifications/preferences
     */
    @GET("user/notifications/preferences")
    suspend fun getPreferences(): Response<ApiResponse<NotificationPreferences>>

    /**
     * Update user notification preferences
     * PUT /user/notifications/preferences
     */
    @PUT("user/notifications/preferences")
    suspend fun updatePreferences(@Body preferences: NotificationPreferences): Response<ApiResponse<NotificationPreferences>>

    /**
     * Update FCM token
     * POST /user/notifications/preferences/fcm-token
     */
    @POST("user/notifications/preferences/fcm-token")
    suspend fun updateFcmToken(@Body request: FcmTokenRequest): Response<ApiResponse<Unit>>

    /**
     * Get user notifications (paginated)
     * GET /user/notifications
     */
    @GET("user/notifications")
    suspend fun getNotifications(
        @Query("per_page") limit: Int = 20,
        @Query("page") page: Int = 1
    ): Response<NotificationResponse>

    /**
     * Mark notification as read
     * POST /user/notifications/{id}/read
     */
    @POST("user/notifications/{id}/read")
    suspend fun markAsRead(@Path("id") id: Int): Response<ApiResponse<Unit>>

    /**
     * Mark all notifications as read
     * POST /user/notifications/mark-all-read
     */
    @POST("user/notifications/mark-all-read")
    suspend fun markAllAsRead(): Response<ApiResponse<Unit>>

    /**
     * Delete a notification
     * DELETE /user/notifications/{id}
     */
    @DELETE("user/notifications/{id}")
    suspend fun deleteNotification(@Path("id") id: Int): Response<ApiResponse<Unit>>

    /**
     * Get unread notification count
     * GET /user/notifications/unread-count
     */
    @GET("user/notifications/unread-count")
    suspend fun getUnreadCount(): Response<ApiResponse<UnreadCountResponse>>
}
