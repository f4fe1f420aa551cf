/*
 * Implements AuthRepository on top of GuideWaveApi and TokenStore. Login and both registration
 * flows send the user's details plus a device label through apiCall, and save the returned token
 * only when the result is a success. Registration sends multipart requests: strings become
 * text/plain parts and picked files become named form-data parts. Logout calls the server and then
 * clears the stored token, and restoreSession reads that token back.
 */
package com.pelranor.guidewave.data.repo

import android.os.Build
import com.pelranor.guidewave.data.api.ApiResult
import com.pelranor.guidewave.data.api.AuthResponse
import com.pelranor.guidewave.data.api.GuideWaveApi
import com.pelranor.guidewave.data.api.LoginRequest
import com.pelranor.guidewave.data.api.UserDto
import com.pelranor.guidewave.data.api.apiCall
import com.pelranor.guidewave.data.auth.TokenStore
import com.pelranor.guidewave.domain.PickedFile
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
class DefaultAuthRepository @Inject constructor(
    private val api: GuideWaveApi,
    private val tokenStore: TokenStore,
) : AuthRepository {

    /**
     * Recomputed on each access; trim drops the stray space when MANUFACTURER or MODEL is blank.
     */
    private val deviceName get() = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /**
     * The ApiResult is returned unchanged; also only adds the side effect of saving the token.
     */
    override suspend fun login(email: String, password: String): ApiResult<AuthResponse> =
        apiCall { api.login(LoginRequest(email, password, deviceName)) }.also { persistToken(it) }

    override suspend fun registerIndividual(
        name: String,
        email: String,
        phone: String,
        password: String,
        nationalIdFront: PickedFile,
        nationalIdBack: PickedFile,
        tourismLicense: PickedFile,
    ): ApiResult<AuthResponse> = apiCall {
        // The arguments are positional, so their order must match this API method's parameter
        // list.
        api.registerIndividual(
            name.toTextPart(),
            email.toTextPart(),
            phone.toTextPart(),
            password.toTextPart(),
            deviceName.toTextPart(),
            nationalIdFront.toFormPart("national_id_front"),
            nationalIdBack.toFormPart("national_id_back"),
            tourismLicense.toFormPart("tourism_license"),
        )
    }.also { persistToken(it) }

    override suspend fun registerCompany(
        companyName: String,
        ownerName: String,
        email: String,
        phone: String,
        password: String,
        commercialRegister: PickedFile,
        taxCard: PickedFile,
    ): ApiResult<AuthResponse> = apiCall {
        api.registerCompany(
            companyName.toTextPart(),
            ownerName.toTextPart(),
            email.toTextPart(),
            phone.toTextPart(),
            password.toTextPart(),
            deviceName.toTextPart(),
            commercialRegister.toFormPart("commercial_register"),
            taxCard.toFormPart("tax_card"),
        )
    }.also { persistToken(it) }

    override suspend fun me(): ApiResult<UserDto> = apiCall { api.me() }

    override suspend fun logout() {
        // The result is discarded, so the local token is cleared whatever ApiResult comes back.
        apiCall { api.logout() }
        tokenStore.clear()
    }

    /**
     * Reads only local storage, so a returned token may no longer be valid on the server.
     */
    override suspend fun restoreSession(): String? = tokenStore.load()

    private suspend fun persistToken(result: ApiResult<AuthResponse>) {
        // Failures leave any previously stored token untouched.
        if (result is ApiResult.Success) tokenStore.save(result.data.token)
    }

    private fun String.toTextPart(): RequestBody =
        toRequestBody("text/plain".toMediaTypeOrNull())

    /**
     * If mimeType does not parse, the file part is built with no media type.
     */
    private fun PickedFile.toFormPart(partName: String): MultipartBody.Part =
        MultipartBody.Part.createFormData(
            partName,
            filename,
            bytes.toRequestBody(mimeType.toMediaTypeOrNull()),
        )
}
