/*
 * Tests the rules behind the sign-in and registration forms and how the session follows the stored
 * token, with the backend stub standing in for the server. The form-rule tests build LoginUiState
 * and RegisterUiState directly and change one field at a time with copy, so each assertion
 * isolates one condition of canSubmit. The view-model tests send real requests through
 * DefaultAuthRepository to the stub, then read state only after idleUntil sees the request settle.
 * TokenStore, DefaultAuthRepository and SessionViewModel share one tokens instance, which is how a
 * login made through the repository reaches the session's user.
 */
package com.pelranor.guidewave.ui.session

import com.pelranor.guidewave.api
import com.pelranor.guidewave.ctx
import com.pelranor.guidewave.freshStart
import com.pelranor.guidewave.idleUntil
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelranor.guidewave.data.auth.TokenStore
import com.pelranor.guidewave.data.repo.DefaultAuthRepository
import com.pelranor.guidewave.domain.PickedFile
import com.pelranor.guidewave.ui.SessionViewModel
import com.pelranor.guidewave.ui.isCompanyOwner
import com.pelranor.guidewave.ui.isIndividualGuide
import com.pelranor.guidewave.ui.login.LoginUiState
import com.pelranor.guidewave.ui.login.LoginViewModel
import com.pelranor.guidewave.ui.register.RegisterUiState
import com.pelranor.guidewave.ui.register.RegisterViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SessionRulesTest {
    /**
     * JUnit 4 makes a new instance for every test method, so the stub from freshStart and these
     * fields are built again before each test.
     */
    private val stub = freshStart()
    private val tokens = TokenStore(ctx)
    private val auth = DefaultAuthRepository(api(tokens), tokens)
    /**
     * One byte is enough for every upload slot: the stub counts a document as given whenever its
     * file part is non-empty.
     */
    private val doc = PickedFile(byteArrayOf(1), "a.pdf", "application/pdf")

    @Test
    fun loginCanSubmitNeedsBothFieldsAndNoRequestInFlight() {
        // This baseline passes, and each copy below breaks exactly one condition, so a failing
        // line names the rule that stopped submission.
        val ok = LoginUiState(email = "a@x.io", password = "p")
        assertTrue(ok.canSubmit)
        // A whitespace-only email counts as missing, not just an empty one.
        assertFalse(ok.copy(email = " ").canSubmit)
        assertFalse(ok.copy(password = "").canSubmit)
        assertFalse(ok.copy(isSubmitting = true).canSubmit)
    }

    @Test
    fun registerCanSubmitNeedsTermsFieldsEightCharPasswordAndTheAccountTypesOwnDocuments() {
        // The password has eight characters, the shortest length the form accepts.
        val ind = RegisterUiState(name = "Ali", email = "a@x.io", phone = "0100", password = "12345678",
            nationalIdFront = doc, nationalIdBack = doc, tourismLicense = doc, termsAccepted = true)
        assertTrue(ind.canSubmit)
        assertFalse(ind.copy(termsAccepted = false).canSubmit)
        // Seven characters, one below the minimum.
        assertFalse(ind.copy(password = "1234567").canSubmit)
        assertFalse(ind.copy(phone = " ").canSubmit)
        assertFalse(ind.copy(tourismLicense = null).canSubmit)
        assertFalse(ind.copy(isSubmitting = true).canSubmit)
        // A company needs its name and its own two documents; the individual's don't count.
        val co = ind.copy(isCompany = true, companyName = "Nile", commercialRegister = doc)
        // All three individual documents are still set here, yet submission stays blocked until
        // the tax card is added.
        assertFalse(co.canSubmit)
        assertTrue(co.copy(taxCard = doc).canSubmit)
        assertFalse(co.copy(taxCard = doc, companyName = "").canSubmit)
    }

    @Test
    fun editingARegisterFieldClearsOnlyItsServerErrorsAndTheMessage() {
        // Seeding this address makes submit fail on the duplicate-email rule. The two-digit phone
        // then fails the stub's phone pattern, which needs 7 to 20 characters, so one request
        // yields two field errors.
        stub.addUser("taken@x.io", "secret123")
        val vm = RegisterViewModel(auth)
        // The stub trims the email and compares it without regard to case, so the padded address
        // still matches the seeded one.
        vm.onNameChange("Ali"); vm.onEmailChange(" taken@x.io "); vm.onPhoneChange("12")
        vm.onPasswordChange("secret123"); vm.onTermsAcceptedChange(true)
        vm.onNationalIdFrontPicked(doc); vm.onNationalIdBackPicked(doc); vm.onTourismLicensePicked(doc)
        vm.submit()
        idleUntil { !vm.state.value.isSubmitting }
        val failed = vm.state.value
        // Only email and phone fail. Name, password, terms and documents are all valid, so they
        // add no keys.
        assertEquals(setOf("email", "phone"), failed.fieldErrors.keys)
        assertEquals("The email has already been taken.", failed.errorFor("email"))
        // The stub's summary is the first field's message with " (and 1 more error)" appended for
        // the phone, so only the start is compared.
        assertTrue(failed.serverMessage!!.startsWith("The email has already been taken."))
        assertFalse(failed.showPendingNotice)

        // Editing the email removes the email error and the summary message, but the phone error
        // stays until the phone is edited.
        vm.onEmailChange("ali@x.io")
        assertNull(vm.state.value.errorFor("email"))
        assertNull(vm.state.value.serverMessage)
        assertEquals("The phone field format is invalid.", vm.state.value.errorFor("phone"))
        // The name error is looked up by account type: owner_name for a company.
        val named = RegisterUiState(isCompany = true, fieldErrors = mapOf("owner_name" to listOf("x"), "name" to listOf("y")))
        assertEquals("x", named.errorForName())
        assertEquals("y", named.copy(isCompany = false).errorForName())
    }

    @Test
    fun wrongSignInKeepsTheFormAndEditingClearsTheMessage() {
        // Wrong password for an existing account: the stub answers 401 with the message checked
        // below.
        stub.addUser("mona@x.io", "secret123")
        val vm = LoginViewModel(auth)
        vm.onEmailChange("mona@x.io"); vm.onPasswordChange("nope")
        vm.submit()
        idleUntil { !vm.state.value.isSubmitting }
        assertEquals("These credentials do not match our records.", vm.state.value.serverMessage)
        assertFalse(vm.state.value.isSignedIn)
        // Editing any field clears the server message, and the email typed before is kept, so
        // resubmitting succeeds without retyping it.
        vm.onPasswordChange("secret123")
        assertNull(vm.state.value.serverMessage)
        vm.submit()
        idleUntil { vm.state.value.isSignedIn }
    }

    @Test
    fun theTokenOutlivesTheStoreThatSavedItUntilCleared() = runBlocking {
        // The save goes through the shared store. A second store over the same context starts with
        // an empty cache, and only load fills it from the persisted copy.
        tokens.save("t-1")
        val later = TokenStore(ctx)
        assertNull(later.cachedToken())
        assertEquals("t-1", later.load())
        assertEquals("t-1", later.cachedToken())
        later.clear()
        // A fresh store loads null after clear, so clear removes the persisted token as well as
        // the cached one.
        assertNull(TokenStore(ctx).load())
    }

    @Test
    fun sessionUserFollowsTheStoredTokenAndItsRole() {
        stub.addCompany("Nile", "owner@x.io", "secret123")
        stub.addUser("solo@x.io", "secret123")
        val vm = SessionViewModel(tokens, auth)
        // Pairs the session user's email with its two role flags, so one comparison checks
        // identity and role together.
        fun role() = vm.user.value.let { it.email to listOf(it.isCompanyOwner, it.isIndividualGuide) }
        // No token stored yet: an empty email and neither role.
        assertEquals("" to listOf(false, false), role())
        // The login goes through the repository, not the view model, so the user changes only
        // because the view model follows the stored token.
        runBlocking { auth.login("owner@x.io", "secret123") }
        idleUntil { role() == "owner@x.io" to listOf(true, false) }
        runBlocking { auth.login("solo@x.io", "secret123") }
        idleUntil { role() == "solo@x.io" to listOf(false, true) }
        // Logging out drops the token, and the user returns to the empty one.
        runBlocking { auth.logout() }
        idleUntil { role() == "" to listOf(false, false) }
    }
}
