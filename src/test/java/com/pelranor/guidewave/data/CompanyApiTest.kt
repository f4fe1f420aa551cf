/*
 * Checks DefaultCompanyRepository against the backend stub for the owner's roster work: summary
 * counts, adding guides up to the plan's limit, and switching guides active and inactive. It also
 * checks which company calls a guide or a user with no company is refused with 403.
 */
package com.pelranor.guidewave.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelranor.guidewave.data.repo.DefaultCompanyRepository
import com.pelranor.guidewave.data.repo.DefaultTourRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CompanyApiTest : StubRepoTest() {
    private val repo = DefaultCompanyRepository(api)

    @Test
    fun ownerManagesGuidesWithinThePlanLimit() = runBlocking<Unit> {
        // The limit of 2 counts active guides; g1 already takes one slot, so one more fills the
        // plan.
        val companyId = stub.addCompany("Nile Tours", "owner@example.com", "password123", guideLimit = 2)
        stub.addUser("g1@example.com", "password123", "Guide One", "company_guide", companyId = companyId)
        stub.addPastTour("g1@example.com", "Karnak")
        signIn("owner@example.com")

        val summary = repo.summary().ok()
        assertEquals(1, summary.totalTours)
        assertEquals(listOf("Guide One" to 1), summary.guides.map { it.name to it.toursCount })

        val added = repo.createGuide("Guide Two", "g2@example.com", "password123").ok()
        assertEquals(listOf("company_guide", "Nile Tours"), listOf(added.accountType, added.company?.name))
        // The list puts the newest guide first.
        assertEquals(listOf("Guide Two", "Guide One"), repo.guides().ok().data.map { it.name })
        val usage = repo.subscription().ok().usage
        assertEquals(2 to 0, usage.guidesUsed to usage.guidesRemaining)

        // With both slots used (2 used, 0 remaining), a third guide is refused with 403 and the
        // plan's message.
        val atLimit = repo.createGuide("Three", "g3@example.com", "password123").failure(403)
        assertEquals("Your plan allows up to 2 active guides. Upgrade the plan to add more.", atLimit.message)

        // Deactivating frees a slot, so a third guide fits. Reactivating the second then fails
        // with 403 because two guides are active again, and it succeeds once the third is switched
        // off.
        val off = repo.setGuideActive(added.id, false).ok()
        assertEquals(false, off.isActive)
        val third = repo.createGuide("Three", "g3@example.com", "password123").ok()
        repo.setGuideActive(added.id, true).failure(403)
        repo.setGuideActive(third.id, false).ok()
        assertEquals(true, repo.setGuideActive(added.id, true).ok().isActive)
        // An unknown id gives 404, not 403.
        repo.setGuideActive(9999, true).failure(404)

        // g1's email is already taken, so email fails alongside the blank name and the short
        // password.
        val invalid = repo.createGuide("", "g1@example.com", "short").failure(422)
        assertEquals(setOf("name", "email", "password"), invalid.fieldErrors.keys)
    }

    @Test
    fun guidesSeeTheCompanySubscriptionButNotTheRoster() = runBlocking<Unit> {
        val companyId = stub.addCompany("Nile Tours", "owner@example.com", "password123")
        // No guideLimit is given; the guide later sees 1 used and 2 remaining, which fits a limit
        // of three.
        stub.addUser("g1@example.com", "password123", accountType = "company_guide", companyId = companyId)
        stub.addPastTour("g1@example.com", "Karnak", durationMinutes = 25)
        signIn("g1@example.com")
        // A guide is refused the roster and the summary, but can read the company subscription
        // through the tour repository, with their own 25 minutes counted.
        repo.guides().failure(403)
        repo.summary().failure(403)
        val sub = DefaultTourRepository(api).subscription().ok()
        assertEquals("Company Basic", sub.plan?.name)
        assertEquals(25, sub.usage.tourMinutesUsed)
        assertEquals(1 to 2, sub.usage.guidesUsed to sub.usage.guidesRemaining)

        // A user with no company gets 403 from the company subscription.
        stub.addUser("solo@example.com", "password123")
        signIn("solo@example.com")
        repo.subscription().failure(403)
    }
}
