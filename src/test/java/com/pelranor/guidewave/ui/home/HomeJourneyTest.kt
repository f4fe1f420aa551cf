/*
 * Exercises the home screen end to end: each test seeds users and tours in the backend stub that
 * freshStart returns, opens MainActivity signed in through openApp, and waits on Compose nodes
 * whose text is built from the app's own string resources. scrollTo retries until the home list
 * can scroll to a matching node. activeTourId reads which tour MainActivity's activeTourHolder
 * received, so a test can tie the screen to the tour record the stub stored.
 */
package com.pelranor.guidewave.ui.home

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelranor.guidewave.R
import com.pelranor.guidewave.domain.TourFormatting
import com.pelranor.guidewave.ui.MainActivity
import com.pelranor.guidewave.button
import com.pelranor.guidewave.ctx
import com.pelranor.guidewave.field
import com.pelranor.guidewave.freshStart
import com.pelranor.guidewave.openApp
import com.pelranor.guidewave.text
import com.pelranor.guidewave.until
import com.pelranor.guidewave.untilShown
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Home as the guide uses it, through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeJourneyTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = freshStart()
    private val guide = "mona@x.io"

    /** Waits until the home list holds [s] (tours load after the user), scrolled into view. */
    private fun scrollTo(s: String) = compose.until {
        // performScrollToNode throws while no node matches yet, so runCatching turns each attempt
        // into false and until keeps polling.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(s, substring = true)) }.isSuccess
    }

    /** The tour the app handed to the active-tour screen. */
    private fun ActivityScenario<MainActivity>.activeTourId(): String? {
        var id: String? = null
        // onActivity runs the block against the live activity; the id is copied out through the
        // captured variable.
        onActivity { id = it.activeTourHolder.tour.value?.tour?.id }
        return id
    }

    @Test
    fun homeListsPastToursWithDateAndDurationAndTheMinutesLeft() {
        stub.addUser(guide, "secret123", "Mona")
        stub.addPastTour(guide, "Old Town walk", durationMinutes = 45, startedAt = "2020-03-01T10:00:00Z")
        stub.addPastTour(guide, "Harbour loop", durationMinutes = 30, startedAt = "2020-03-02T15:30:00Z")
        openApp(guide).use {
            // Waits for the minutes line first, which shows the user's data has loaded; a user
            // added without further setup shows 600 minutes left.
            compose.untilShown(text(R.string.home_minutes_left, 600))
            // The header counts both seeded past tours.
            scrollTo(text(R.string.home_past_tours, 2))
            val locale = ctx.resources.configuration.locales[0]
            for ((title, start, minutes) in listOf(
                Triple("Old Town walk", "2020-03-01T10:00:00Z", 45), Triple("Harbour loop", "2020-03-02T15:30:00Z", 30),
            )) {
                scrollTo(title)
                // The app must render each start time exactly as TourFormatting.dateTime does for
                // the device's first locale and the system zone, so the check holds in any test
                // environment.
                scrollTo(TourFormatting.dateTime(start, locale, ZoneId.systemDefault())!!)
                scrollTo(text(R.string.home_tour_duration, minutes))
            }
        }
    }

    @Test
    fun startingATitledTourOpensTheActiveTourScreenForTheCreatedTour() {
        stub.addUser(guide, "secret123", "Mona")
        openApp(guide).use { app ->
            compose.untilShown(text(R.string.home_start_tour))
            compose.field(text(R.string.home_tour_title)).performTextInput("Castle walk")
            compose.button(text(R.string.home_start_tour)).performClick()
            // Starting is asynchronous: the test polls until the holder has a tour, then looks
            // that id up in the stub to check the created record is titled and live.
            compose.until { app.activeTourId() != null }
            val tour = stub.tour(app.activeTourId()!!)
            assertEquals("Castle walk" to "live", tour["title"] to tour["status"])
            // The join code is read from the stub's record, so the screen must show the code the
            // server assigned.
            compose.untilShown(tour["join_code"] as String)
        }
    }

    @Test
    fun rejoiningAPausedTourOpensIt() {
        stub.addUser(guide, "secret123", "Mona")
        val paused = stub.addPastTour(guide, "Harbour loop", status = "paused")
        openApp(guide).use { app ->
            scrollTo(text(R.string.home_rejoin))
            compose.button(text(R.string.home_rejoin)).performClick()
            // Seeing the paused tour's join code shows the active-tour screen opened for that
            // tour.
            compose.untilShown(stub.tour(paused)["join_code"] as String)
            assertEquals(paused, app.activeTourId())
        }
    }

    @Test
    fun aPendingAccountSeesItsStateAndCannotStart() {
        stub.addUser(guide, "secret123", "Mona", status = "pending")
        openApp(guide).use {
            compose.untilShown(text(R.string.home_pending_notice))
            // Pending status alone disables starting, matching the canStartTour rules in
            // HomeRulesTest.
            compose.button(text(R.string.home_start_tour)).assertIsNotEnabled()
        }
    }
}
