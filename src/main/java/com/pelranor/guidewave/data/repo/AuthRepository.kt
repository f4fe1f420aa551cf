package com.pelranor.guidewave.data.repo

import com.pelranor.guidewave.data.api.ApiResult
import com.pelranor.guidewave.data.api.AuthResponse
import com.pelranor.guidewave.data.api.UserDto
import com.pelranor.guidewave.domain.PickedFile

interface AuthRepository {
    /** null ⇒ no valid stored token. */
    suspend fun restoreSession(): String?

    suspend fun login(email: String, password: String): ApiResult<AuthResponse>
    /**
     * Document files are required (callers pass the picked files), so registration can't be
     * called without them; both registration paths return the same AuthResponse type as login.
     */
    suspend fun registerCompany(
        companyName: String, ownerName: String, email: String, phone: String, password: String,
        commercialRegister: PickedFile, taxCard: PickedFile,
    ): ApiResult<AuthResponse>

    suspend fun registerIndividual(
        name: String, email: String, phone: String, password: String,
        nationalIdFront: PickedFile, nationalIdBack: PickedFile, tourismLicense: PickedFile,
    ): ApiResult<AuthResponse>

    suspend fun me(): ApiResult<UserDto>
    /**
     * logout returns no ApiResult, so callers get no success or failure signal from it.
     */
    suspend fun logout()
}
