/*
 * Holds the home screen's state as an immutable value: the user, past tours, the subscription, and
 * progress on starting or rejoining a tour. The flags at the end are computed on each read by
 * wrapping the current user in SessionState.SignedIn, so they always follow whatever user this
 * copy holds.
 */
package com.pelranor.guidewave.ui.home

import com.pelranor.guidewave.data.api.SubscriptionDto
import com.pelranor.guidewave.data.api.TourCreatedDto
import com.pelranor.guidewave.data.api.TourDto
import com.pelranor.guidewave.data.api.UserDto
import com.pelranor.guidewave.domain.SessionState

/**
 * 首页聚合状态：用户、过往旅程、订阅信息，以及开始 / 重新加入旅程的进度。
 */
data class HomeUiState(
    val isLoading: Boolean = true,
    val user: UserDto? = null,
    val pastTours: List<TourDto> = emptyList(),
    /** 该用户过往旅程总数。 */
    val totalToursCount: Int? = null,
    val subscription: SubscriptionDto? = null,
    val title: String = "",
    val isStarting: Boolean = false,
    val startedTour: TourCreatedDto? = null,
    /**
     * 正在重新加入的旅程 id；否则为 null。
     */
    val rejoiningTourId: String? = null,
    val serverMessage: String? = null,
    val isNetworkError: Boolean = false,
    val isSignedOut: Boolean = false,
) {
    /**
     * A new wrapper is built on every read; a null user gives a null session, so each flag below
     * falls back to its own default.
     */
    private val session: SessionState.SignedIn? get() = user?.let { SessionState.SignedIn(it) }
    /** Without a signed-in user the start button stays enabled. */
    val canStartTour: Boolean get() = session?.canStartTours != false
    /** True when the signed-in account is pending. */
    val isAccountPending: Boolean get() = session?.isAccountPending == true
    /**
     * False while no user is loaded.
     */
    val isCompanyOwner: Boolean get() = session?.isCompanyOwner == true
    /**
     * Null when the subscription, its usage or the remaining count is absent.
     */
    val minutesRemaining: Int? get() = subscription?.usage?.tourMinutesRemaining
}
