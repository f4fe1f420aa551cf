package com.pelranor.guidewave.data.repo

import com.pelranor.guidewave.data.api.ApiResult
import com.pelranor.guidewave.data.api.CompanySummaryDto
import com.pelranor.guidewave.data.api.GuideListResponse
import com.pelranor.guidewave.data.api.SubscriptionDto
import com.pelranor.guidewave.data.api.UserDto

/**
 * Endpoints used by the company dashboard. Login / registration
 * are [AuthRepository]'s job (it owns the session); this one covers the day-to-
 * day portal calls.
 */
interface CompanyRepository {
    suspend fun summary(): ApiResult<CompanySummaryDto>
    suspend fun subscription(): ApiResult<SubscriptionDto>
    suspend fun guides(): ApiResult<GuideListResponse>
    /**
     * createGuide and setGuideActive each return a single UserDto for the affected guide, so a
     * caller can update one list entry without calling guides() again.
     */
    suspend fun createGuide(name: String, email: String, password: String): ApiResult<UserDto>
    suspend fun setGuideActive(guideId: Long, isActive: Boolean): ApiResult<UserDto>
}
