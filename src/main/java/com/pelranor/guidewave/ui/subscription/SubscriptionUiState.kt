/*
 * Immutable subscription screen state whose usage, plan and extra-minutes flag are read through
 * from the current subscription.
 */
package com.pelranor.guidewave.ui.subscription

import com.pelranor.guidewave.data.api.PlanDto
import com.pelranor.guidewave.data.api.SubscriptionDto
import com.pelranor.guidewave.data.api.UsageDto

data class SubscriptionUiState(
    val loading: Boolean = true,
    val subscription: SubscriptionDto? = null,
    val plans: List<PlanDto> = emptyList(),
    val busy: Boolean = false,
    val message: String? = null,
    val isNetworkError: Boolean = false,
    /** Checkout URL to open, when set. */
    val checkoutUrl: String? = null,
) {
    val usage: UsageDto? get() = subscription?.usage
    val plan: PlanDto? get() = subscription?.plan
    /**
     * False while subscription is null, because the safe call yields null and only true compares
     * equal.
     */
    val canBuyExtra: Boolean get() = subscription?.canBuyExtraMinutes == true
}
