/*
 * Checks HomeViewModel and HomeUiState rules without any UI. homeAs saves a token, builds the view
 * model on the real auth, tour and me repositories over api(tokens) against the stub, and idles
 * until the first load ends. Assertions therefore read state only after the stub has answered that
 * load.
 */
package com.pelranor.guidewave.ui.home

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelranor.guidewave.data.api.CompanyBriefDto
import com.pelranor.guidewave.data.api.UserDto
import com.pelranor.guidewave.data.auth.TokenStore
import com.pelranor.guidewave.data.repo.DefaultAuthRepository
import com.pelranor.guidewave.data.repo.DefaultMeRepository
import com.pelranor.guidewave.data.repo.DefaultTourRepository
import com.pelranor.guidewave.api
import com.pelranor.guidewave.ctx
import com.pelranor.guidewave.freshStart
import com.pelranor.guidewave.idleUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeRulesTest {
    private val stub = freshStart()
    private val tokens = TokenStore(ctx)

    private fun homeAs(email: String?): HomeViewModel {
        // With no email, a fixed token that the stub is expected to reject is saved, so the first
        // load comes back signed out.
        runBlocking { tokens.save(email?.let { stub.tokenFor(it) } ?: "1|revoked") }
        val api = api(tokens)
        return HomeViewModel(DefaultAuthRepository(api, tokens), DefaultTourRepository(api), DefaultMeRepository(api))
            .also { vm -> idleUntil { !vm.state.value.isLoading } }
    }

    @Test
    fun canStartTourNeedsAnActiveApprovedAccountAndItsCompanyApproved() {
        val user = UserDto(1, "A", "a@x.io", "individual", isActive = true, status = "approved")
        // canStartTour is read straight off HomeUiState, so each case varies one field of an
        // approved, active user.
        fun can(u: UserDto?) = HomeUiState(user = u).canStartTour
        // No user yet does not block starting, and neither does a null status.
        assertTrue(can(null))
        assertTrue(can(user))
        assertTrue(can(user.copy(status = null)))
        assertFalse(can(user.copy(status = "pending")))
        assertFalse(can(user.copy(isActive = false)))
        val member = user.copy(accountType = "company_guide", companyId = 7)
        // For a company guide the company's status decides: an approved guide under a pending
        // company cannot start, while a pending guide under an approved company can.
        assertFalse(can(member.copy(company = CompanyBriefDto(7, "Nile", "pending"))))
        assertTrue(can(member.copy(status = "pending", company = CompanyBriefDto(7, "Nile", "approved"))))
        assertTrue(HomeUiState(user = user.copy(status = "pending")).isAccountPending)
    }

    @Test
    fun onlyOneRejoinRunsAtATimeAndAnEndedTourShowsTheServersMessage() {
        stub.addUser("g@x.io", "secret123")
        val first = stub.addPastTour("g@x.io", "One", status = "paused")
        val second = stub.addPastTour("g@x.io", "Two", status = "paused")
        val vm = homeAs("g@x.io")
        vm.rejoinTour(first)
        vm.rejoinTour(second) // dropped: the first is still running
        assertEquals(first, vm.state.value.rejoiningTourId)
        idleUntil { vm.state.value.startedTour != null }
        // startedTour is set before rejoiningTourId clears, so the test waits for each separately.
        Thread.sleep(300)
        idleUntil { vm.state.value.rejoiningTourId == null }
        assertEquals(first, vm.state.value.startedTour!!.tour.id)
        // Consuming the result empties startedTour, so the later failed rejoin can be checked to
        // leave it null.
        vm.consumeStartedTour()
        assertNull(vm.state.value.startedTour)

        stub.endTourElsewhere(second)
        vm.rejoinTour(second)
        // Rejoining a tour ended elsewhere shows the server's message text unchanged and still
        // clears the in-progress marker.
        idleUntil { vm.state.value.serverMessage != null && vm.state.value.rejoiningTourId == null }
        assertEquals("This tour has already ended.", vm.state.value.serverMessage)
        assertNull(vm.state.value.startedTour)
    }

    @Test
    fun aRejectedTokenAndSignOutBothLeadToTheSignedOutState() {
        assertTrue(homeAs(null).state.value.isSignedOut)

        stub.addUser("g@x.io", "secret123", "Mona")
        val vm = homeAs("g@x.io")
        assertEquals("Mona", vm.state.value.user?.name)
        assertFalse(vm.state.value.isSignedOut)
        vm.signOut()
        idleUntil { vm.state.value.isSignedOut }
        // A new TokenStore instance reads nothing, so sign-out cleared the stored token itself and
        // not only the view model's copy.
        assertNull(runBlocking { TokenStore(ctx).load() })
    }
}
