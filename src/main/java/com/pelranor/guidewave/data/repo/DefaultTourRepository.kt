/*
 * Implements TourRepository as a thin pass-through. Each method builds any request object it
 * needs, calls exactly one GuideWaveApi endpoint and wraps that call in apiCall, so callers get an
 * ApiResult instead of the raw response. The class keeps no state besides the injected api. Its
 * methods therefore depend on no call order within this class.
 */
package com.pelranor.guidewave.data.repo

import com.pelranor.guidewave.data.api.ApiResult
import com.pelranor.guidewave.data.api.CreateTourRequest
import com.pelranor.guidewave.data.api.GuideWaveApi
import com.pelranor.guidewave.data.api.LocationRequest
import com.pelranor.guidewave.data.api.SpeakerRequest
import com.pelranor.guidewave.data.api.SubscriptionDto
import com.pelranor.guidewave.data.api.TourCreatedDto
import com.pelranor.guidewave.data.api.TourDto
import com.pelranor.guidewave.data.api.TourEndedDto
import com.pelranor.guidewave.data.api.TourListResponse
import com.pelranor.guidewave.data.api.apiCall

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DefaultTourRepository @Inject constructor(
    private val api: GuideWaveApi,
) : TourRepository {

    /**
     * A blank or whitespace-only title is sent as null: "  " becomes null, while "Harbour walk" is
     * sent unchanged, and a null title stays null.
     */
    override suspend fun create(title: String?): ApiResult<TourCreatedDto> =
        apiCall { api.createTour(CreateTourRequest(title?.takeIf { it.isNotBlank() })) }

    override suspend fun list(page: Int): ApiResult<TourListResponse> = apiCall { api.tours(page) }

    override suspend fun get(tourId: String): ApiResult<TourDto> = apiCall { api.tour(tourId) }

    override suspend fun end(tourId: String): ApiResult<TourEndedDto> = apiCall { api.endTour(tourId) }

    override suspend fun pause(tourId: String): ApiResult<Unit> = apiCall { api.pauseTour(tourId) }

    override suspend fun resume(tourId: String): ApiResult<Unit> = apiCall { api.resumeTour(tourId) }

    override suspend fun rejoin(tourId: String): ApiResult<TourCreatedDto> = apiCall { api.rejoinTour(tourId) }

    override suspend fun approveSpeaker(tourId: String, identity: String): ApiResult<Unit> =
        apiCall { api.approveSpeaker(tourId, SpeakerRequest(identity)) }

    /**
     * Unlike approveSpeaker, the identity goes to the API as a direct argument, not inside a
     * SpeakerRequest body.
     */
    override suspend fun revokeSpeaker(tourId: String, identity: String): ApiResult<Unit> =
        apiCall { api.revokeSpeaker(tourId, identity) }

    /**
     * All four location values are passed through unconverted, so a null accuracyM stays null in
     * the LocationRequest.
     */
    override suspend fun postLocation(
        tourId: String,
        lat: Double,
        lng: Double,
        accuracyM: Float?,
        localModeActive: Boolean,
    ): ApiResult<Unit> =
        apiCall { api.postLocation(tourId, LocationRequest(lat, lng, accuracyM, localModeActive)) }

    override suspend fun subscription(): ApiResult<SubscriptionDto> = apiCall { api.subscription() }
}
