/*
 * Runs DefaultMeRepository's subscription, plan, minutes and reports calls against the stub.
 * Purchases return a checkout URL on the stub's own server and take effect only after payCheckout
 * marks them paid. A company's plan goes through the company endpoint instead. Reports are built
 * from past and live tours seeded at set local dates.
 */
package com.pelranor.guidewave.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelranor.guidewave.data.repo.DefaultCompanyRepository
import com.pelranor.guidewave.data.repo.DefaultMeRepository
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SubscriptionReportsApiTest : StubRepoTest() {
    private val repo = DefaultMeRepository(api)

    /**
     * Fetches a checkout page with a bare OkHttp client, carrying no app token, and returns the
     * body text.
     */
    private fun page(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }

    @Test
    fun planAndMinutesChangeOnlyOnceCheckoutIsPaid() = runBlocking<Unit> {
        stub.addUser("guide@example.com", "password123")
        stub.addPastTour("guide@example.com", "Walk", durationMinutes = 50)
        signIn("guide@example.com")

        val sub = repo.subscription().ok()
        assertEquals("Guide Pro", sub.plan?.name)
        // 50 minutes used of 600 leaves 550.
        assertEquals(listOf(50, 600, 550), sub.usage.let { listOf(it.tourMinutesUsed, it.totalMinutesAllowance, it.tourMinutesRemaining) })
        assertTrue(sub.canStartTour && sub.canBuyExtraMinutes)
        assertEquals(listOf("Free", "Guide Pro"), repo.plans().ok().data.map { it.name })

        val minutes = repo.buyMinutes(100).ok()
        // Checkout URLs point at the stub's loopback port, so the page can be fetched in the same
        // process.
        assertTrue(minutes.checkoutUrl.startsWith("http://127.0.0.1:${stub.port}/checkout/"))
        assertTrue(page(minutes.checkoutUrl).contains("100 extra minutes — unpaid"))
        // Before payment the extra minutes stay 0; once paid, 550 + 100 = 650 remain.
        assertEquals(0, repo.subscription().ok().usage.extraMinutesPurchased)
        stub.payCheckout(minutes.checkoutUrl)
        assertEquals(650, repo.subscription().ok().usage.tourMinutesRemaining)

        // The plan stays Guide Pro until this checkout is paid, and only then does plan 1 show as
        // Free.
        val plan = repo.changePlan(1).ok()
        assertEquals("Guide Pro", repo.subscription().ok().plan?.name)
        stub.payCheckout(plan.checkoutUrl)
        val free = repo.subscription().ok()
        assertEquals("Free", free.plan?.name)
        assertEquals(false, free.canBuyExtraMinutes)
        // On Free, buying minutes is refused with 403, in line with canBuyExtraMinutes being
        // false.
        repo.buyMinutes(10).failure(403)

        // Asking for the plan already held fails on plan_id; a company plan and zero minutes also
        // fail validation.
        assertEquals(setOf("plan_id"), repo.changePlan(1).failure(422).fieldErrors.keys)
        repo.changePlan(3).failure(422) // a company plan
        assertEquals(setOf("minutes"), repo.buyMinutes(0).failure(422).fieldErrors.keys)
    }

    @Test
    fun companyCheckoutRaisesTheGuideLimit() = runBlocking<Unit> {
        stub.addCompany("Nile Tours", "owner@example.com", "password123")
        signIn("owner@example.com")
        val company = DefaultCompanyRepository(api)
        // A new company starts with 3 guide slots; paying for plan 4 raises that to 10.
        assertEquals(3, company.subscription().ok().usage.guidesRemaining)
        repo.changePlan(4).failure(403) // me/plan: the company's plan is changed through company/plan
        // The company checkout comes from api.changePlan, read straight from the Retrofit body
        // without ApiResult.
        val checkout = api.changePlan(com.pelranor.guidewave.data.api.ChangePlanRequest(4)).body()!!
        stub.payCheckout(checkout.checkoutUrl)
        assertEquals(10, company.subscription().ok().usage.guidesRemaining)
    }

    @Test
    fun reportsComeFromTheToursHeld() = runBlocking<Unit> {
        stub.addUser("guide@example.com", "password123")
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        // Each seeded tour starts at 09:00 local time with the zone offset, so it lands on the
        // intended local calendar day.
        fun at(daysAgo: Long) = today.minusDays(daysAgo).atTime(9, 0).atZone(zone).toOffsetDateTime().toString()
        stub.addPastTour("guide@example.com", "A", durationMinutes = 30, peak = 4, startedAt = at(1))
        stub.addPastTour("guide@example.com", "B", durationMinutes = 50, peak = 11, startedAt = at(1))
        stub.addPastTour("guide@example.com", "Old", durationMinutes = 90, peak = 40, startedAt = at(20))
        stub.addPastTour("guide@example.com", "Now", status = "live", durationMinutes = 10, peak = 2)
        signIn("guide@example.com")

        val r = repo.reports().ok()
        // Seven days ending today; index 5 is yesterday, which holds A and B: 30 + 50 = 80 minutes
        // over 2 tours.
        assertEquals(7, r.daily.size)
        assertEquals(today.toString(), r.daily.last().date)
        assertEquals(80 to 2, r.daily[5].minutes to r.daily[5].tours)
        with(r.totals) {
            // Four tours in all and three in the period, since Old is 20 days back; one is live;
            // period minutes are 30 + 50 + 10 = 90; and the peak is B's 11, because Old's 40 falls
            // outside the period.
            assertEquals(listOf(4, 3, 1, 90, 40, 11), listOf(toursTotal, toursThisPeriod, activeTours, minutesThisPeriod, avgTourMinutes, peakParticipants))
        }
        // The live tour must come first; the rest are compared after sorting, so their order among
        // themselves is not checked.
        assertEquals(listOf("Now", "A", "B", "Old"), r.recentTours.map { it.title.orEmpty() }.let { listOf(it[0]) + it.drop(1).sorted() })
        assertEquals("live" to 10, r.recentTours[0].status to r.recentTours[0].durationMinutes)
    }
}
