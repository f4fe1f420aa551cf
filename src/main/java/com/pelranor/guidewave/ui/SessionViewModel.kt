package com.pelranor.guidewave.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelranor.guidewave.data.api.ApiResult
import com.pelranor.guidewave.data.api.UserDto
import com.pelranor.guidewave.data.auth.TokenStore
import com.pelranor.guidewave.data.repo.AuthRepository
import com.pelranor.guidewave.domain.SessionState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn

/** Exact string matches, as in SessionState, so company_guide is neither. */
val UserDto.isCompanyOwner: Boolean get() = accountType == SessionState.ACCOUNT_COMPANY_OWNER
val UserDto.isIndividualGuide: Boolean get() = accountType == SessionState.ACCOUNT_INDIVIDUAL

/**
 * The signed-in user for the app-wide chrome (bottom navigation). Reloaded from auth/me whenever
 * the stored token changes (sign-in, registration, sign-out).
 */
@HiltViewModel
class SessionViewModel @Inject constructor(
    tokenStore: TokenStore,
    private val authRepository: AuthRepository,
) : ViewModel() {

    @OptIn(ExperimentalCoroutinesApi::class)
    val user: StateFlow<UserDto> = tokenStore.tokenFlow
        .mapLatest { token ->
            // Without a token, or when auth/me fails, no role flag is set.
            if (token == null) NO_USER else (authRepository.me() as? ApiResult.Success)?.data ?: NO_USER
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, NO_USER)

    companion object {
        /** Stand-in while nobody is signed in (or not loaded yet): no role, so only the common tabs. */
        val NO_USER = UserDto(id = 0, name = "", email = "", accountType = "", isActive = false)
    }
}
