/*
 * Tests TourMapViewModel publishing the guide's position: it collects fixes from a LocationSource,
 * posts each one to the tour through the repository, and flags the post when the
 * FailoverController is in local mode. FixesDouble feeds two fixes spaced by the requested
 * interval in virtual time. Each test then compares the location the stub stored with the fix that
 * should have been sent. Further tests cover failed posts, a tour ended elsewhere, the permission
 * prompt, the stale-versus-publishing rule and OsmConfig's tile URL.
 */
package com.pelranor.guidewave.ui.tour

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelranor.guidewave.data.location.GuideLocation
import com.pelranor.guidewave.data.repo.TourRepository
import com.pelranor.guidewave.service.localnet.FailoverController
import com.pelranor.guidewave.stub.BackendStub
import com.pelranor.guidewave.ui.tour.map.OsmConfig
import com.pelranor.guidewave.ui.tour.map.TourMapUiState
import com.pelranor.guidewave.ui.tour.map.TourMapViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.StandardTestDispatcher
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

@RunWith(AndroidJUnit4::class)
class TourMapViewModelTest {
    private val main = StandardTestDispatcher()
    private val clock = main.scheduler
    private val stub = BackendStub.shared()
    /**
     * The second fix differs in latitude and accuracy, so assertions can tell which fix was posted
     * last.
     */
    private val fixes = FixesDouble(GuideLocation(41.3851, 2.1734, 6.5f), GuideLocation(41.3860, 2.1740, 4f))
    private lateinit var repo: TourRepository
    private lateinit var tourId: String
    private lateinit var failover: FailoverController
    private lateinit var vm: TourMapViewModel

    @Before fun setUp() {
        Dispatchers.setMain(main)
        stub.reset()
        startTour(stub).let { (r, created) -> repo = r; tourId = created.tour.id }
        // A new controller for every test. tearDown detaches it after stopping the view model.
        failover = failover()
        vm = TourMapViewModel(repo, fixes, failover)
    }

    @After fun tearDown() {
        vm.stop()
        failover.detach()
        Dispatchers.resetMain()
    }

    private fun until(cond: (TourMapUiState) -> Boolean) = clock.until({ vm.state.value }, cond)

    @Test fun eachFixIsPostedEveryTenSecondsWithCoordinatesAccuracyAndLocalFlag() {
        vm.start(tourId)
        // The first fix is emitted before any delay, so it is posted right after start.
        var s = until { it.publishedCount == 1 }
        assertEquals(10_000L, fixes.intervalMs)
        assertTrue(s.isPublishing)
        // updated_at is the server's clock, so it is left out. local_mode_active is false because
        // failover has not switched to local mode yet.
        assertEquals(
            mapOf("lat" to 41.3851, "lng" to 2.1734, "accuracy_m" to 6.5, "local_mode_active" to false),
            (stub.tour(tourId)["guide_location"] as Map<*, *>).filterKeys { it != "updated_at" },
        )

        // Attaches with no-op callbacks, so the manual switch below only changes the mode.
        failover.attach(tourId, {}, {})
        failover.switchToLocalModeManually() // local audio now needed: the next post is flagged
        // At 9,999 ms the second fix has not been emitted, so the count stays at one.
        clock.advanceTimeBy(9_999)
        clock.runCurrent()
        assertEquals(1, vm.state.value.publishedCount)
        clock.advanceTimeBy(1)
        s = until { it.publishedCount == 2 }
        // Accuracy 4 belongs to the second fix, so this was the post made after the switch to
        // local mode.
        assertEquals(4f, s.fix?.accuracyM)
        val posted = stub.tour(tourId)["guide_location"] as Map<*, *>
        assertEquals(41.3860, posted["lat"])
        assertEquals(true, posted["local_mode_active"])
    }

    @Test fun failingPostShowsStaleAndKeepsPublishing() {
        vm.start("no-such-tour") // 404 from the server
        var s = until { it.isStale }
        // A stale state is never shown as publishing, and a 404 on a post shows no message.
        assertFalse(s.isPublishing)
        assertNull(s.serverMessage)
        clock.advanceTimeBy(10_000)
        s = until { it.fix?.lat == 41.3860 } // the next fix is still taken and posted
        // The later post fails too, so the state stays stale while the next fix is still shown.
        assertTrue(s.isStale)
    }

    @Test fun tourEndedElsewhereStopsPublishingWithServersMessage() {
        // The tour ends before start, so the very first post gets a 410.
        stub.endTourElsewhere(tourId)
        vm.start(tourId)
        val s = until { it.serverMessage != null }
        assertEquals("This tour has already ended.", s.serverMessage)
        assertTrue(s.isStale)
        // Three intervals pass and the fix is still the first one, so collecting stopped after the
        // 410.
        clock.advanceTimeBy(30_000)
        clock.runCurrent()
        assertEquals(41.3851, vm.state.value.fix?.lat) // no later fix was taken
    }

    @Test fun permissionDenialAsksUntilAFixArrives() {
        // The prompt flag set before start lasts until the first fix arrives.
        vm.onPermissionDenied()
        assertTrue(vm.state.value.isPermissionMissing)
        vm.start(tourId)
        assertFalse(until { it.fix != null }.isPermissionMissing)
    }

    @Test fun staleWinsOverPublishing() {
        // Publishing needs at least one post and no stale flag; stale wins even after three posts.
        assertTrue(TourMapUiState(publishedCount = 3).isPublishing)
        assertFalse(TourMapUiState(publishedCount = 3, isStale = true).isPublishing)
        assertFalse(TourMapUiState().isPublishing)
    }

    @Test fun tileBaseUrlIsTheTemplateBeforeZoomWithOneTrailingSlash() {
        // With no template configured, the base is the standard OpenStreetMap tile root.
        assertEquals("https://tile.openstreetmap.org/", OsmConfig.tileBaseUrl())
        // Everything from {z} on is cut, leaving the path that ends in one slash.
        assertEquals("https://a.example/tiles/", OsmConfig.baseUrlFrom("https://a.example/tiles/{z}/{x}/{y}.png"))
        // A missing trailing slash is added, and an existing one is not doubled.
        assertEquals("https://a.example/", OsmConfig.baseUrlFrom("https://a.example"))
        assertEquals("https://a.example/", OsmConfig.baseUrlFrom("https://a.example/"))
    }
}
