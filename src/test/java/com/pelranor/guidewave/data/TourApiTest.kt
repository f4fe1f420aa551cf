/*
 * Drives DefaultTourRepository against the stub server inherited from StubRepoTest, signed in as
 * an approved guide before every test. Each test calls repository methods and checks either the
 * decoded result through ok() or the HTTP status through failure(code). Listeners, hands,
 * locations and past tours are seeded directly through stub, and stored tour fields are read back
 * through stub.tour(id). The first test takes one tour through its whole life in order, so later
 * steps depend on earlier ones, such as the hand raised before approval and the three listeners
 * counted as the peak at the end.
 */
package com.pelranor.guidewave.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelranor.guidewave.data.api.RaisedHandDto
import com.pelranor.guidewave.data.repo.DefaultTourRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TourApiTest : StubRepoTest() {
    /**
     * Built on the shared api, so every request is sent as whichever user signIn selected last.
     */
    private val repo = DefaultTourRepository(api)

    @Before
    fun guide() {
        stub.addUser("guide@example.com", "password123")
        signIn("guide@example.com")
    }

    @Test
    fun tourLifecycleWithListenersAndSpeakers() = runBlocking<Unit> {
        val created = repo.create("  Old Town  ").ok()
        val id = created.tour.id
        assertEquals("live", created.tour.status)
        // The join code is six characters drawn only from A–Z and 2–9, and the join URL is built
        // from the stub's own port and this code.
        assertTrue(created.tour.joinCode.matches(Regex("[A-Z2-9]{6}")))
        assertEquals("http://127.0.0.1:${stub.port}/join/${created.tour.joinCode}", created.joinUrl)
        // The only check on the guide token is its shape: three dot-separated segments.
        assertEquals(3, created.guideToken.split('.').size)
        assertEquals("tour-$id", created.room)

        stub.addListener(id, "l1", "Ann")
        stub.addListener(id, "l2", "Bob")
        stub.raiseHand(id, "l1")
        stub.addTouristLocation(id, "l2", "Bob", 30.04, 31.23)
        val polled = repo.get(id).ok()
        assertEquals(2, polled.participantsCount)
        assertEquals(listOf(RaisedHandDto("l1", "Ann")), polled.raisedHands)
        assertEquals(listOf("Ann", "Bob"), polled.listeners.map { it.name })
        assertEquals(30.04, polled.touristLocations.single().lat, 0.0)

        // Approval needs a raised hand, and l1 raised one above, so this succeeds and l1 becomes
        // the tour's only speaker.
        repo.approveSpeaker(id, "l1").ok()
        assertEquals(listOf("l1"), stub.tour(id)["speakers"])
        // The hand is gone now (approved, or lowered by the listener): 409.
        repo.approveSpeaker(id, "l1").failure(409)
        stub.raiseHand(id, "l2"); stub.lowerHand(id, "l2")
        repo.approveSpeaker(id, "l2").failure(409)
        repo.revokeSpeaker(id, "l1").ok()
        // Revoking a listener who is not a speaker gives 404, whereas approving without a hand
        // gives 409.
        repo.revokeSpeaker(id, "l1").failure(404)

        repo.pause(id).ok()
        assertTrue(repo.get(id).ok().isPaused)
        // Pausing a tour that is already paused is a conflict, not a no-op.
        repo.pause(id).failure(409)
        repo.resume(id).ok()
        assertEquals("live", repo.get(id).ok().status)
        assertEquals(id, repo.rejoin(id).ok().tour.id)

        repo.postLocation(id, 30.0, 31.0, 12.5f, localModeActive = true).ok()
        val loc = stub.tour(id)["guide_location"] as Map<*, *>
        assertEquals(listOf(30.0, 31.0, 12.5, true), listOf(loc["lat"], loc["lng"], loc["accuracy_m"], loc["local_mode_active"]))
        // Latitude 95 lies outside −90..90, so the 422 carries a field error keyed by lat alone; a
        // null accuracy is accepted.
        assertEquals(setOf("lat"), repo.postLocation(id, 95.0, 31.0, null).failure(422).fieldErrors.keys)

        stub.addListener(id, "l3", "Cy")
        val ended = repo.end(id).ok()
        // The tour ended at once, so its duration is 0 minutes; the peak is 3 because l1, l2 and
        // l3 had all joined.
        assertEquals(0 to 3, ended.durationMinutes to ended.peakParticipants)
        val gone = repo.get(id).failure(410)
        assertTrue(gone.isGone)
        assertEquals("This tour has already ended.", gone.message)
        repo.rejoin(id).failure(410)
    }

    @Test
    fun durationPeakAndHistory() = runBlocking<Unit> {
        val live = stub.addPastTour("guide@example.com", "Running", status = "live", durationMinutes = 20, peak = 9)
        stub.addPastTour("guide@example.com", "Earlier", durationMinutes = 40, startedAt = "2026-12-01T10:00:00Z")
        val page = repo.list().ok()
        assertEquals(2, page.meta.total)
        // The still-live tour is listed before the earlier ended one.
        assertEquals(listOf("Running", "Earlier"), page.data.map { it.title })
        // endedAt is derived as startedAt plus the 40 minutes of duration.
        assertEquals("2026-12-01T10:40:00Z", page.data[1].endedAt)
        val ended = repo.end(live).ok()
        // Ending a tour that was seeded with duration 20 and peak 9 returns those seeded figures.
        assertEquals(20 to 9, ended.durationMinutes to ended.peakParticipants)

        // A null title is accepted.
        val other = repo.create(null).ok().tour.id
        stub.endTourElsewhere(other)
        // Once the tour has ended elsewhere, writes to it fail with 410, just as reads do.
        repo.postLocation(other, 1.0, 2.0, null).failure(410)
        repo.pause(other).failure(410)
    }

    @Test
    fun whoMayStartTours() = runBlocking<Unit> {
        stub.addUser("new@example.com", "password123", status = "pending")
        signIn("new@example.com")
        assertEquals("Your account is awaiting approval.", repo.create("x").failure(403).message)
        stub.addUser("off@example.com", "password123", isActive = false)
        signIn("off@example.com")
        repo.create("x").failure(403)
        signIn("guide@example.com")
        val someoneElses = stub.addPastTour("off@example.com", "theirs", status = "live")
        // Another guide's live tour is reported as 404 rather than 403.
        repo.get(someoneElses).failure(404)
    }
}
