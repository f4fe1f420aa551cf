/*
 * Declares the suspending operations on tours and the guide's account, and each one reports its
 * outcome as an ApiResult. RepositoryModule binds it to DefaultTourRepository as a singleton.
 */
package com.pelranor.guidewave.data.repo

import com.pelranor.guidewave.data.api.ApiResult
import com.pelranor.guidewave.data.api.SubscriptionDto
import com.pelranor.guidewave.data.api.TourCreatedDto
import com.pelranor.guidewave.data.api.TourDto
import com.pelranor.guidewave.data.api.TourEndedDto
import com.pelranor.guidewave.data.api.TourListResponse

/** Операции с турами; реализация — DefaultTourRepository. */
interface TourRepository {
    /**
     * create and rejoin both yield a TourCreatedDto, the type ActiveTourHolder stores, and the
     * title may be null.
     */
    suspend fun create(title: String?): ApiResult<TourCreatedDto>
    suspend fun get(tourId: String): ApiResult<TourDto>
    /**
     * approveSpeaker and revokeSpeaker take the same tourId and identity pair and report only
     * success or failure.
     */
    suspend fun approveSpeaker(tourId: String, identity: String): ApiResult<Unit>
    suspend fun revokeSpeaker(tourId: String, identity: String): ApiResult<Unit>
    suspend fun pause(tourId: String): ApiResult<Unit>
    suspend fun resume(tourId: String): ApiResult<Unit>
    /**
     * end is the only call that returns a TourEndedDto.
     */
    suspend fun end(tourId: String): ApiResult<TourEndedDto>
    suspend fun rejoin(tourId: String): ApiResult<TourCreatedDto>

    /** Отправка текущих координат гида для тура. */
    suspend fun postLocation(
        tourId: String,
        lat: Double,
        lng: Double,
        accuracyM: Float?,
        localModeActive: Boolean = false,
    ): ApiResult<Unit>

    /** Постраничная история туров. */
    suspend fun list(page: Int = 1): ApiResult<TourListResponse>
    suspend fun subscription(): ApiResult<SubscriptionDto>
}
