/*
 * Sends the current user's profile edits, subscription and plan lookups, plan changes, minute
 * purchases and report fetches to GuideWaveApi. Each method wraps one api call in apiCall and
 * returns its ApiResult, with no caching or state between calls.
 */
package com.pelranor.guidewave.data.repo

import com.pelranor.guidewave.data.api.ApiResult
import com.pelranor.guidewave.data.api.BuyMinutesRequest
import com.pelranor.guidewave.data.api.ChangePlanRequest
import com.pelranor.guidewave.data.api.CheckoutDto
import com.pelranor.guidewave.data.api.GuideReportDto
import com.pelranor.guidewave.data.api.GuideWaveApi
import com.pelranor.guidewave.data.api.PlanListResponse
import com.pelranor.guidewave.data.api.SubscriptionDto
import com.pelranor.guidewave.data.api.UpdateProfileRequest
import com.pelranor.guidewave.data.api.UserDto
import com.pelranor.guidewave.data.api.apiCall
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DefaultMeRepository @Inject constructor(
    private val api: GuideWaveApi
) : MeRepository {

    /**
     * All four arguments are nullable and go into UpdateProfileRequest unchanged, nulls included.
     * How null fields or currentPassword are treated is left to the request and the server.
     */
    override suspend fun updateProfile(
        name: String?,
        email: String?,
        password: String?,
        currentPassword: String?
    ): ApiResult<UserDto> = apiCall {
        api.updateProfile(
            UpdateProfileRequest(
                name = name,
                email = email,
                password = password,
                currentPassword = currentPassword
            )
        )
    }

    override suspend fun subscription(): ApiResult<SubscriptionDto> = apiCall {
        api.mySubscription()
    }

    override suspend fun plans(): ApiResult<PlanListResponse> = apiCall {
        api.plans()
    }

    /**
     * planId goes into ChangePlanRequest without a check here, and the result is a CheckoutDto
     * rather than an updated SubscriptionDto.
     */
    override suspend fun changePlan(planId: Long): ApiResult<CheckoutDto> = apiCall {
        api.changeMyPlan(ChangePlanRequest(planId))
    }

    /**
     * minutes is passed as given, so zero or negative counts are not rejected before the request.
     */
    override suspend fun buyMinutes(minutes: Int): ApiResult<CheckoutDto> = apiCall {
        api.buyMyMinutes(BuyMinutesRequest(minutes))
    }

    override suspend fun reports(): ApiResult<GuideReportDto> = apiCall {
        api.myReports()
    }
}
