/*
 * Handles company-side work on guide accounts and the company's account data. Each method makes
 * exactly one GuideWaveApi request inside apiCall, so every result reaches callers as an
 * ApiResult. The injected api is the only state, and no call depends on another having run first.
 */
package com.pelranor.guidewave.data.repo

import com.pelranor.guidewave.data.api.ApiResult
import com.pelranor.guidewave.data.api.CompanySummaryDto
import com.pelranor.guidewave.data.api.CreateGuideRequest
import com.pelranor.guidewave.data.api.GuideListResponse
import com.pelranor.guidewave.data.api.GuideWaveApi
import com.pelranor.guidewave.data.api.SubscriptionDto
import com.pelranor.guidewave.data.api.UpdateGuideRequest
import com.pelranor.guidewave.data.api.UserDto
import com.pelranor.guidewave.data.api.apiCall
import javax.inject.Inject
import javax.inject.Singleton

/**
 * With Singleton scope, one instance and its api are shared by all injection sites; calls keep no
 * state between them.
 */
@Singleton
class DefaultCompanyRepository @Inject constructor(
    private val api: GuideWaveApi
) : CompanyRepository {

    override suspend fun guides(): ApiResult<GuideListResponse> = apiCall { api.guides() }

    /**
     * Empty values go into the request as given; nothing here checks them before
     * api.createGuide.
     */
    override suspend fun createGuide(
        name: String,
        email: String,
        password: String
    ): ApiResult<UserDto> = apiCall {
        api.createGuide(CreateGuideRequest(name = name, email = email, password = password))
    }

    /**
     * The request names only isActive, while guideId goes to updateGuide as its own argument.
     */
    override suspend fun setGuideActive(guideId: Long, isActive: Boolean): ApiResult<UserDto> =
        apiCall { api.updateGuide(guideId, UpdateGuideRequest(isActive = isActive)) }

    override suspend fun summary(): ApiResult<CompanySummaryDto> = apiCall { api.companySummary() }

    override suspend fun subscription(): ApiResult<SubscriptionDto> = apiCall { api.subscription() }
}
