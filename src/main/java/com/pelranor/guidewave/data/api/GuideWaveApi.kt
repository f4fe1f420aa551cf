/*
 * Declares the backend's HTTP endpoints as Retrofit suspend functions, grouped into auth, tours,
 * speakers, company and per-user sections. Each call returns a Retrofit Response, so a non-2xx
 * status does not throw: callers must check isSuccessful and read errorBody themselves, and body
 * is null on failure. Paths have no leading slash, so they resolve relative to the path of the
 * configured base URL.
 */
package com.pelranor.guidewave.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds the implementation at runtime, and the annotation on each method selects the
 * verb and relative path.
 */
interface GuideWaveApi {

    // ── auth ───────────────────────────────────────────────────────────────
    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): Response<AuthResponse>

    /**
     * In a multipart call, each named RequestBody becomes a form field with that name. The unnamed
     * MultipartBody.Part arguments carry their own form-data names and file content, so the caller
     * must build them with the field names the server expects.
     */
    @Multipart
    @POST("auth/register/company")
    suspend fun registerCompany(
        @Part("company_name") companyName: RequestBody,
        @Part("owner_name") ownerName: RequestBody,
        @Part("email") email: RequestBody,
        @Part("phone") phone: RequestBody,
        @Part("password") password: RequestBody,
        @Part("device_name") deviceName: RequestBody,
        @Part commercialRegister: MultipartBody.Part,
        @Part taxCard: MultipartBody.Part,
    ): Response<AuthResponse>

    /**
     * Uses the same multipart scheme as company registration, but the individual form has three
     * document parts instead of two.
     */
    @Multipart
    @POST("auth/register/individual")
    suspend fun registerIndividual(
        @Part("name") name: RequestBody,
        @Part("email") email: RequestBody,
        @Part("phone") phone: RequestBody,
        @Part("password") password: RequestBody,
        @Part("device_name") deviceName: RequestBody,
        @Part nationalIdFront: MultipartBody.Part,
        @Part nationalIdBack: MultipartBody.Part,
        @Part tourismLicense: MultipartBody.Part,
    ): Response<AuthResponse>

    /**
     * Returns the user for the current session, so the call depends on whatever authentication the
     * HTTP client attaches.
     */
    @GET("auth/me")
    suspend fun me(): Response<UserDto>

    /**
     * Returns the updated user in the response, so callers can refresh local state without a
     * second request to auth/me.
     */
    @PATCH("auth/me")
    suspend fun updateProfile(@Body body: UpdateProfileRequest): Response<UserDto>

    /**
     * The body is ignored, so success is judged by the status code alone.
     */
    @POST("auth/logout")
    suspend fun logout(): Response<Unit>

    // ── tours ──────────────────────────────────────────────────────────────
    @GET("tours")
    suspend fun tours(@Query("page") page: Int = 1): Response<TourListResponse>

    /**
     * Retrofit URL-encodes the tourId path value, so reserved characters in an id cannot change
     * the path.
     */
    @GET("tours/{tourId}")
    suspend fun tour(@Path("tourId") tourId: String): Response<TourDto>

    @POST("tours")
    suspend fun createTour(@Body body: CreateTourRequest): Response<TourCreatedDto>

    @POST("tours/{tourId}/pause")
    suspend fun pauseTour(@Path("tourId") tourId: String): Response<Unit>

    @POST("tours/{tourId}/resume")
    suspend fun resumeTour(@Path("tourId") tourId: String): Response<Unit>

    @POST("tours/{tourId}/end")
    suspend fun endTour(@Path("tourId") tourId: String): Response<TourEndedDto>

    /**
     * Rejoining returns the same DTO shape as creating a tour, so both results can share one
     * handler.
     */
    @POST("tours/{tourId}/rejoin")
    suspend fun rejoinTour(@Path("tourId") tourId: String): Response<TourCreatedDto>

    @POST("tours/{tourId}/location")
    suspend fun postLocation(
        @Path("tourId") tourId: String,
        @Body body: LocationRequest,
    ): Response<Unit>

    // ── speakers ───────────────────────────────────────────────────────────
    @POST("tours/{tourId}/speakers")
    suspend fun approveSpeaker(
        @Path("tourId") tourId: String,
        @Body body: SpeakerRequest,
    ): Response<Unit>

    /**
     * The speaker identity is a path segment, so it is percent-encoded before it is sent.
     */
    @DELETE("tours/{tourId}/speakers/{identity}")
    suspend fun revokeSpeaker(
        @Path("tourId") tourId: String,
        @Path("identity") identity: String,
    ): Response<Unit>

    // ── company ────────────────────────────────────────────────────────────
    @GET("company/summary")
    suspend fun companySummary(): Response<CompanySummaryDto>

    @GET("company/guides")
    suspend fun guides(): Response<GuideListResponse>

    @POST("company/guides")
    suspend fun createGuide(@Body body: CreateGuideRequest): Response<UserDto>

    /**
     * Guide ids are typed Long here, while tour ids elsewhere in this interface are Strings.
     */
    @PATCH("company/guides/{guideId}")
    suspend fun updateGuide(
        @Path("guideId") guideId: Long,
        @Body body: UpdateGuideRequest,
    ): Response<UserDto>

    @DELETE("company/guides/{guideId}")
    suspend fun deleteGuide(@Path("guideId") guideId: Long): Response<Unit>

    @GET("company/subscription")
    suspend fun subscription(): Response<SubscriptionDto>

    @GET("company/plans")
    suspend fun plans(): Response<PlanListResponse>

    /**
     * Changing a plan returns checkout data rather than the new subscription, so the caller still
     * has to act on that result.
     */
    @POST("company/plan")
    suspend fun changePlan(@Body body: ChangePlanRequest): Response<CheckoutDto>

    @POST("company/minutes")
    suspend fun buyMinutes(@Body body: BuyMinutesRequest): Response<CheckoutDto>

    // ── guide subscription, minutes + reports ──────────────────────────────
    @GET("me/subscription")
    suspend fun mySubscription(): Response<SubscriptionDto>

    /**
     * This mirrors the company plan and minutes endpoints under me/ and reuses the same request
     * and response types.
     */
    @POST("me/plan")
    suspend fun changeMyPlan(@Body body: ChangePlanRequest): Response<CheckoutDto>

    @POST("me/minutes")
    suspend fun buyMyMinutes(@Body body: BuyMinutesRequest): Response<CheckoutDto>

    @GET("me/reports")
    suspend fun myReports(): Response<GuideReportDto>
}
