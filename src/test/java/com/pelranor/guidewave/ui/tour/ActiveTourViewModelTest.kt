/*
 * Tests ActiveTourViewModel's listener polling and its speaker, pause and end actions against the
 * backend stub. Main is replaced by a StandardTestDispatcher, so the view model's delays run only
 * when the test advances virtual time. Network replies arrive on other threads, so the until
 * helper alternates runCurrent with short real sleeps. CountingTours wraps the real repository and
 * counts calls, which shows when polls happen and that ignored actions never reach the server.
 * setUp starts a tour and attaches the view model to it; tearDown detaches it and restores Main.
 */
package com.pelranor.guidewave.ui.tour

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelranor.guidewave.data.api.RaisedHandDto
import com.pelranor.guidewave.stub.BackendStub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Runs due coroutines (network answers land on OkHttp threads) until [cond] holds. */
fun <T> TestCoroutineScheduler.until(read: () -> T, cond: (T) -> Boolean): T {
    // Allows up to 500 rounds of 10 ms real sleep, about five seconds in all, for replies from the
    // network threads to land.
    repeat(500) {
        // runCurrent runs only tasks already due; it does not advance virtual time, so a poll
        // waiting on its delay stays pending.
        runCurrent()
        read().let { if (cond(it)) return it }
        Thread.sleep(10)
    }
    // The message carries the last value read, so a timeout shows the state that was reached.
    throw AssertionError("not reached: ${read()}")
}

@RunWith(AndroidJUnit4::class)
class ActiveTourViewModelTest {
    private val main = StandardTestDispatcher()
    private val clock = main.scheduler
    private val stub = BackendStub.shared()
    private lateinit var repo: CountingTours
    private lateinit var vm: ActiveTourViewModel
    private lateinit var tourId: String

    @Before fun setUp() {
        // This must come before the view model is made, so that its coroutines are scheduled on
        // the test dispatcher.
        Dispatchers.setMain(main)
        // The stub is shared by every test class in the JVM, so its data is wiped before each
        // test.
        stub.reset()
        val (real, created) = startTour(stub)
        repo = CountingTours(real)
        vm = ActiveTourViewModel(repo).apply { attach(created) }
        tourId = created.tour.id
    }

    @After fun tearDown() {
        vm.detach()
        Dispatchers.resetMain()
    }

    private fun until(cond: (ActiveTourUiState) -> Boolean) = clock.until({ vm.state.value }, cond)

    @Test fun listenerAndRaisedHandAppearWithinOnePoll() {
        stub.addListener(tourId, "l1", "Ana")
        stub.raiseHand(tourId, "l1")
        // After 4,999 ms there are still no gets, so the first poll comes five seconds after
        // attach, not at once.
        clock.advanceTimeBy(4_999)
        assertEquals(0, repo.gets)
        // The last millisecond makes the poll due; until then runs it and waits for its reply.
        clock.advanceTimeBy(1)
        val s = until { it.listenerDetails.isNotEmpty() }
        assertEquals(1, s.listeners)
        assertEquals("Ana", s.listenerDetails.single().name)
        assertEquals(listOf(RaisedHandDto("l1", "Ana")), s.raisedHands)
    }

    @Test fun approveMovesHandToSpeakersRevokeRemovesGoneHandDropsSilently() {
        listOf("l1" to "Ana", "l2" to "Ben").forEach { (id, name) ->
            stub.addListener(tourId, id, name)
            stub.raiseHand(tourId, id)
        }
        // One poll interval loads both raised hands into the view model.
        clock.advanceTimeBy(5_000)
        val (ana, ben) = until { it.raisedHands.size == 2 }.raisedHands
        vm.detach() // no poll in between: only the approve answers change the lists
        // The second hand is lowered on the server only. The view model still lists it, so
        // approving it gets a 409.
        stub.lowerHand(tourId, "l2")

        vm.approveSpeaker(ana)
        vm.approveSpeaker(ana) // same identity in flight: ignored
        vm.revokeSpeaker("l1") // also ignored
        vm.approveSpeaker(ben) // 409: the hand is gone
        // Two approves reach the repository: the first one and the one for the lowered hand. The
        // duplicate approve and the revoke made while the approve was in flight never do.
        var s = until { repo.approves == 2 && it.speakerActionInFlight.isEmpty() }
        assertEquals(listOf(Speaker("l1", "Ana")), s.speakers)
        // Both hands are gone: the approved one moved to speakers, and the one answered with 409
        // was dropped without a message.
        assertTrue(s.raisedHands.isEmpty())
        assertNull(s.serverMessage)
        assertEquals(listOf("l1"), stub.tour(tourId)["speakers"])

        vm.revokeSpeaker("l1")
        s = until { it.speakerActionInFlight.isEmpty() }
        assertTrue(s.speakers.isEmpty())
        assertNull(s.serverMessage)
        assertEquals(emptyList<String>(), stub.tour(tourId)["speakers"])
    }

    @Test fun pauseThenResumeFlipsTheTourOnTheServerOneActionAtATime() {
        vm.pauseTour()
        // The pause request has not been answered yet, so this resume call is dropped.
        vm.resumeTour() // pause still in flight: ignored
        var s = until { !it.isPauseActionInFlight }
        assertTrue(s.isPaused)
        assertEquals("paused", stub.tour(tourId)["status"])

        vm.resumeTour()
        s = until { !it.isPauseActionInFlight }
        assertFalse(s.isPaused)
        assertEquals("live", stub.tour(tourId)["status"])
        assertNull(s.serverMessage)
    }

    @Test fun endShowsTheServersDurationAndPeakAndStopsPolling() {
        stub.addListener(tourId, "l1", "Ana")
        stub.addListener(tourId, "l2", "Ben")
        vm.endTour()
        vm.endTour() // already ending: ignored
        val s = until { it.endedSummary != null }
        val t = stub.tour(tourId)
        assertEquals("ended", t["status"])
        // The duration is whatever the server computed when the tour ended. The peak is 2 because
        // two listeners were added before ending.
        assertEquals(EndedSummary(t["duration_minutes"] as Int, 2), s.endedSummary)
        // Three poll intervals pass with no gets, so ending before the first poll stops polling
        // completely.
        clock.advanceTimeBy(15_000)
        clock.runCurrent()
        assertEquals(0, repo.gets)
    }

    @Test fun tourEndedElsewhereShowsServerMessageAndStopsPolling() {
        stub.endTourElsewhere(tourId)
        clock.advanceTimeBy(5_000)
        // The first poll gets a 410, and the server's message is shown.
        assertEquals("This tour has already ended.", until { it.serverMessage != null }.serverMessage)
        // Fifteen more seconds pass with the get count still at one, so the 410 stopped polling.
        repeat(3) { clock.advanceTimeBy(5_000); clock.runCurrent() }
        assertEquals(1, repo.gets)
    }
}
