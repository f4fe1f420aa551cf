/*
 * Checks the enable rules on form and screen state classes directly, plus the guard
 * SubscriptionViewModel keeps on buying minutes. CountingMe answers every call except buyMinutes
 * with NetworkError and holds buyMinutes on one shared deferred. That lets the test decide when a
 * purchase finishes, and the main looper is idled by hand after each step.
 */
package com.pelranor.guidewave.ui.screens

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelranor.guidewave.data.api.ApiResult
import com.pelranor.guidewave.data.api.CheckoutDto
import com.pelranor.guidewave.data.api.SubscriptionDto
import com.pelranor.guidewave.data.api.UsageDto
import com.pelranor.guidewave.data.repo.MeRepository
import com.pelranor.guidewave.ui.company.AddGuideForm
import com.pelranor.guidewave.ui.company.CompanyUiState
import com.pelranor.guidewave.ui.profile.ProfileUiState
import com.pelranor.guidewave.ui.subscription.SubscriptionViewModel
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScreenRulesTest {

    @Test
    fun addGuideCanSubmitNeedsAllFieldsAnEightCharPasswordAndNoRequestInFlight() {
        val ok = AddGuideForm(name = "Mona", email = "mona@x.io", password = "12345678")
        assertTrue(ok.canSubmit)
        // Seven characters fail and eight pass, so the minimum is 8.
        assertFalse(ok.copy(password = "1234567").canSubmit)
        // A name made only of a space counts as empty.
        assertFalse(ok.copy(name = " ").canSubmit)
        assertFalse(ok.copy(email = "").canSubmit)
        assertFalse(ok.copy(isSubmitting = true).canSubmit)
    }

    @Test
    fun profileCanSaveNeedsNameEmailAndCurrentPasswordOnlyWhenChangingIt() {
        val ok = ProfileUiState(loading = false, name = "A", email = "a@x.io")
        assertTrue(ok.canSave)
        // A new password without the current one cannot be saved; with the current one, saving is
        // allowed again.
        assertFalse(ok.copy(newPassword = "newsecret1").canSave)
        assertTrue(ok.copy(newPassword = "newsecret1", currentPassword = "old").canSave)
        assertFalse(ok.copy(name = "").canSave)
        assertFalse(ok.copy(email = " ").canSave)
        assertFalse(ok.copy(saving = true).canSave)
    }

    @Test
    fun canAddGuideFollowsRemainingGuidesAndAllowsWhenUnknown() {
        fun state(remaining: Int?) = CompanyUiState(
            subscription = SubscriptionDto("2026-12", usage = UsageDto(0, guidesRemaining = remaining), canStartTour = true),
        )
        // Both no loaded subscription and an unknown remaining count allow adding; only 0
        // remaining blocks it.
        assertTrue(CompanyUiState().canAddGuide)
        assertTrue(state(null).canAddGuide)
        assertTrue(state(1).canAddGuide)
        assertFalse(state(0).canAddGuide)
    }

    /** Counts buyMinutes calls; a call stays in flight until [answer] completes. */
    private class CountingMe : MeRepository {
        var buyCalls = 0
        /**
         * One deferred serves every call: each buyMinutes call waits on it, so completing it once
         * ends any call in flight.
         */
        val answer = CompletableDeferred<ApiResult<CheckoutDto>>()
        override suspend fun buyMinutes(minutes: Int): ApiResult<CheckoutDto> { buyCalls++; return answer.await() }
        override suspend fun subscription() = ApiResult.NetworkError
        override suspend fun plans() = ApiResult.NetworkError
        override suspend fun updateProfile(name: String?, email: String?, password: String?, currentPassword: String?) = ApiResult.NetworkError
        override suspend fun changePlan(planId: Long) = ApiResult.NetworkError
        override suspend fun reports() = ApiResult.NetworkError
    }

    @Test
    fun buyMinutesIgnoresCountsBelowOneAndTapsWhileBusy() {
        val me = CountingMe()
        val vm = SubscriptionViewModel(me)
        // Runs whatever the view model posted on creation before the taps begin.
        shadowOf(Looper.getMainLooper()).idle()
        vm.buyMinutes(0)
        vm.buyMinutes(-5)
        shadowOf(Looper.getMainLooper()).idle()
        // Counts below one are turned away before any repository call, so busy is never set.
        assertEquals(0, me.buyCalls)
        assertFalse(vm.state.value.busy)

        vm.buyMinutes(60)
        vm.buyMinutes(60)
        shadowOf(Looper.getMainLooper()).idle()
        // The second tap arrives while the first call still waits on answer, so only one call is
        // made and busy stays true.
        assertEquals(1, me.buyCalls)
        assertTrue(vm.state.value.busy)
        me.answer.complete(ApiResult.Failure(402, "Payment failed"))
        shadowOf(Looper.getMainLooper()).idle()
        // A Failure clears busy, and its text becomes the state message.
        assertFalse(vm.state.value.busy)
        assertEquals("Payment failed", vm.state.value.message)
    }
}
