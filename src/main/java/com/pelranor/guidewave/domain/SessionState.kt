package com.pelranor.guidewave.domain

import com.pelranor.guidewave.data.api.CompanyBriefDto
import com.pelranor.guidewave.data.api.UserDto

/**
 * Глобальное состояние сессии.
 */
sealed interface SessionState {
    data object Loading : SessionState
    data object SignedOut : SessionState

    data class SignedIn(val user: UserDto) : SessionState {
        /**
         * This is an exact string match, so company_guide is neither individual nor owner.
         */
        val isIndividual: Boolean get() = user.accountType == SessionState.ACCOUNT_INDIVIDUAL
        val isCompanyOwner: Boolean get() = user.accountType == SessionState.ACCOUNT_COMPANY_OWNER

        /** Статус компании пользователя, если она есть. */
        val companyStatus: String? get() = user.company?.status

        /** Актуальный статус аккаунта: статус компании главнее статуса пользователя. */
        val accountStatus: String? get() = if (user.company != null) companyStatus else user.status
        val isAccountPending: Boolean get() = accountStatus == STATUS_PENDING

        /** Туры можно начинать активному пользователю без статуса или с одобренным статусом. */
        val canStartTours: Boolean get() = user.isActive && (accountStatus == null || accountStatus == STATUS_APPROVED)
    }

    companion object {
        const val ACCOUNT_INDIVIDUAL = "individual"
        const val ACCOUNT_COMPANY_OWNER = "company_owner"
        const val ACCOUNT_COMPANY_GUIDE = "company_guide"
        const val STATUS_PENDING = "pending"
        const val STATUS_APPROVED = "approved"
        const val STATUS_REJECTED = "rejected"
        const val STATUS_SUSPENDED = "suspended"
    }
}
