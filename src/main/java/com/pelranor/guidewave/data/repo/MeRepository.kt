/*
 * Declares the account-side operations: subscription, profile update, plans, checkout and reports.
 * They are suspend functions that each deliver their payload wrapped in an ApiResult.
 */
package com.pelranor.guidewave.data.repo

import com.pelranor.guidewave.data.api.ApiResult
import com.pelranor.guidewave.data.api.CheckoutDto
import com.pelranor.guidewave.data.api.GuideReportDto
import com.pelranor.guidewave.data.api.PlanListResponse
import com.pelranor.guidewave.data.api.SubscriptionDto
import com.pelranor.guidewave.data.api.UserDto

interface MeRepository {
    suspend fun subscription(): ApiResult<SubscriptionDto>
    suspend fun updateProfile(name: String?, email: String?, password: String?, currentPassword: String?): ApiResult<UserDto>
    suspend fun plans(): ApiResult<PlanListResponse>
    /**
     * Both changePlan and buyMinutes return a CheckoutDto rather than an updated SubscriptionDto.
     */
    suspend fun changePlan(planId: Long): ApiResult<CheckoutDto>
    suspend fun buyMinutes(minutes: Int): ApiResult<CheckoutDto>
    suspend fun reports(): ApiResult<GuideReportDto>
}
