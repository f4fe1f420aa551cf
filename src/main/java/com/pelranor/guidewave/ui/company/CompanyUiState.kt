/*
 * Immutable screen state for a company's guides, reading usage counts from the subscription and
 * per-guide tour counts from the summary, with the add-guide form nested inside.
 */
package com.pelranor.guidewave.ui.company

import com.pelranor.guidewave.data.api.CompanySummaryDto
import com.pelranor.guidewave.data.api.SubscriptionDto
import com.pelranor.guidewave.data.api.UserDto

data class CompanyUiState(
    val isLoading: Boolean = true,
    val guides: List<UserDto> = emptyList(),
    val summary: CompanySummaryDto? = null,
    val subscription: SubscriptionDto? = null,
    val addGuide: AddGuideForm = AddGuideForm(),
    /** IDs of guides whose toggle is currently in progress. */
    val togglingGuideIds: Set<Long> = emptySet(),
    val serverMessage: String? = null,
    val isNetworkError: Boolean = false,
) {
    val guidesUsed: Int? get() = subscription?.usage?.guidesUsed
    val guidesRemaining: Int? get() = subscription?.usage?.guidesRemaining
    /**
     * With no usage data, remaining defaults to 1 so adding stays allowed; 0 remaining blocks it.
     */
    val canAddGuide: Boolean get() = (guidesRemaining ?: 1) > 0

    fun toursFor(guideId: Long): Int? =
        summary?.guides?.firstOrNull { it.guideId == guideId }?.toursCount
}
