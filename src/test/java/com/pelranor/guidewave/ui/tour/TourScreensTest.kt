/*
 * Compose UI tests of the active-tour screens under Robolectric. Native graphics mode renders real
 * pixels, so the QR codes on screen can be decoded with ZXing, and the tall screen qualifier lets
 * more content fit. The rules run in order: the bare ComponentActivity is registered with the
 * package manager before the compose rule launches it. setUp resets the shared backend stub and
 * sends osmdroid to a closed local proxy. showRoute wires real view models into ActiveTourRoute;
 * the other tests render one screen with fixed state and callbacks.
 */
package com.pelranor.guidewave.ui.tour

import com.pelranor.guidewave.ctx
import com.pelranor.guidewave.shows
import com.pelranor.guidewave.text
import com.pelranor.guidewave.until
import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.pelranor.guidewave.R
import com.pelranor.guidewave.service.BroadcastController
import com.pelranor.guidewave.service.BroadcastState
import com.pelranor.guidewave.service.localnet.HotspotCredentials
import com.pelranor.guidewave.service.localnet.LocalNetworkState
import com.pelranor.guidewave.stub.BackendStub
import com.pelranor.guidewave.data.location.GuideLocation
import com.pelranor.guidewave.ui.tour.map.TourMapScreen
import com.pelranor.guidewave.ui.tour.map.TourMapUiState
import com.pelranor.guidewave.ui.tour.map.TourMapViewModel
import java.net.InetSocketAddress
import java.net.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.config.Configuration
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1200dp")
class TourScreensTest {
    /** The bare activity the compose rule starts is not in the app's manifest: register it first. */
    @get:Rule(order = 0) val bareActivity = object : ExternalResource() {
        // Without this entry in Robolectric's package manager the compose rule could not launch
        // the activity.
        override fun before() {
            shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
        }
    }

    /**
     * Order 1 makes this rule start after the activity registration above.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()
    private val stub = BackendStub.shared()

    @Before fun setUp() {
        stub.reset()
        // Map tiles would come from tile.openstreetmap.org: send osmdroid to a closed loopback port.
        Configuration.getInstance().httpProxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 9))
    }

    /**
     * Depth-first: returns the view itself if it has the type, else the first match among its
     * children, in child order.
     */
    private fun <T : View> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(type) } }

    private fun qrCodesOnScreen(): Set<String> {
        val root = rule.activity.window.decorView
        // Renders the whole window into an ARGB bitmap, so the QR codes are read from real pixels.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))
        // ZXing's decodeMultiple throws NotFoundException when it finds no code. TRY_HARDER spends
        // more time on each image, and the set makes the order of the codes irrelevant.
        return QRCodeMultiReader().decodeMultiple(image, mapOf(DecodeHintType.TRY_HARDER to true)).map { it.text }.toSet()
    }

    /** The route as Navigation shows it, with all runtime permissions held and fixes fed in the device's place. */
    private fun showRoute(onEnd: () -> Unit = {}): String {
        // Holding these permissions up front lets the route start audio, Bluetooth, location and
        // nearby Wi-Fi without a prompt.
        shadowOf(ctx as Application).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES,
        )
        val (repo, created) = startTour(stub)
        val tour = ActiveTourViewModel(repo)
        val broadcast = BroadcastViewModel(BroadcastController(ctx))
        // One fix with accuracy 7.9 m, which the map test expects to see as 7.
        val map = TourMapViewModel(repo, FixesDouble(GuideLocation(41.3851, 2.1734, 7.9f)), failover())
        rule.setContent { ActiveTourRoute(created, onEnd, tour, broadcast, map) }
        return created.tour.id
    }

    @Test fun joinCodeQrAndHotspotCredentialsAreShown() {
        val (_, created) = startTour(stub)
        // The password contains ';' and ':', characters the Wi-Fi QR text format must escape, so
        // the decoded payload tests the escaping.
        val hotspot = HotspotCredentials("GuideWave-K7P2", "pa;ss:word")
        var toggles = 0
        rule.setContent {
            // The sixth callback counts calls; the only toggleable node on the screen must be the
            // control that fires it.
            ActiveTourScreen(
                ActiveTourUiState(tour = created),
                BroadcastState(localNetwork = LocalNetworkState.Active(hotspot, 8722, "127.0.0.1")),
                false, {}, {}, {}, {}, { toggles++ }, {},
            )
        }
        assertTrue(rule.shows(created.tour.joinCode))
        assertTrue(rule.shows(text(R.string.active_tour_hotspot_ssid, hotspot.ssid)))
        assertTrue(rule.shows(text(R.string.active_tour_hotspot_password, hotspot.password)))
        // Exactly two codes: the tour's join URL and the hotspot's Wi-Fi payload.
        assertEquals(setOf(created.joinUrl, hotspot.toWifiQrPayload()), qrCodesOnScreen())
        // The toggle sits below the visible part of the screen, so it is scrolled into view before
        // the click.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        assertEquals(1, toggles)
    }

    @Test fun endingShowsTheSummaryAndDoneGoesHome() {
        var home = false
        val tourId = showRoute { home = true }
        // A single listener, so the summary's peak is 1.
        stub.addListener(tourId, "l1", "Ana")
        rule.onNodeWithText(text(R.string.active_tour_end)).performScrollTo().performClick()
        rule.until { rule.shows(text(R.string.tour_ended_title)) }
        // The expected minutes are read from the stub, which stored the same duration it sent in
        // the end reply.
        val minutes = stub.tour(tourId)["duration_minutes"] as Int
        assertTrue(rule.shows(text(R.string.tour_ended_summary, minutes, 1)))
        rule.onNodeWithText(text(R.string.tour_ended_done)).performClick()
        assertTrue(home)
    }

    @Test fun mapTabShowsPublishingWithAccuracyAndAMarkerForGuideAndEachTourist() {
        val tourId = showRoute()
        // The second tourist has an empty name, which brings up the fallback title.
        stub.addTouristLocation(tourId, "t1", "Ana", 41.3860, 2.1750)
        stub.addTouristLocation(tourId, "t2", "", 41.3870, 2.1760)
        // Waits until the guide's fix, with its 7.9 m accuracy, has been stored by the server.
        rule.until { (stub.tour(tourId)["guide_location"] as Map<*, *>?)?.get("accuracy_m") == 7.9 }
        // Five seconds on the main looper's clock is one poll interval, enough for the tourist
        // locations to be fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) // one listener poll
        rule.onNodeWithText(text(R.string.nav_map)).performClick()
        // Three overlays: the guide's marker and one for each tourist.
        rule.until { rule.activity.window.decorView.find(MapView::class.java)?.overlays?.size == 3 }
        assertTrue(rule.shows(text(R.string.map_publishing)))
        // 7.9 m is shown as 7, so the accuracy is truncated, not rounded.
        assertTrue(rule.shows(text(R.string.map_accuracy, 7)))
        val markers = rule.activity.window.decorView.find(MapView::class.java)!!.overlays.filterIsInstance<Marker>()
        // The guide's marker comes first, then the tourists in the order they were added.
        assertEquals(listOf(41.3851, 41.3860, 41.3870), markers.map { it.position.latitude })
        assertEquals(listOf("Ana", text(R.string.tourist_fallback_name)), markers.drop(1).map { it.title })
        // The tourists' tint stays off the guide's marker, which draws as the plain default pin.
        fun Drawable.drawn() = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
            .also { setBounds(0, 0, it.width, it.height); draw(Canvas(it)) }
        // The default osmdroid pin is rendered so that marker icons can be compared pixel by
        // pixel.
        val plain = ctx.getDrawable(org.osmdroid.library.R.drawable.marker_default)!!.drawn()
        assertTrue(markers[0].icon.drawn().sameAs(plain))
        assertFalse(markers[1].icon.drawn().sameAs(plain))
    }

    @Test fun permissionDenialShowsThePromptWhichAsksAgain() {
        var asked = 0
        rule.setContent { TourMapScreen(TourMapUiState(isPermissionMissing = true, isStale = true), { asked++ }) }
        // The stale notice stays hidden while the permission prompt is shown, even though the
        // state is stale.
        assertTrue(!rule.shows(text(R.string.map_stale)))
        // Two nodes carry this text; clicking the second one is what calls back to ask again.
        rule.onAllNodesWithText(text(R.string.map_permission_needed))[1].performClick()
        assertEquals(1, asked)
    }
}
