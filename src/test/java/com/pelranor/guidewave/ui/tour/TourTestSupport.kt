/*
 * Shared fixtures for the tour tests. startTour signs a guide in on the backend stub and creates a
 * tour through the real repository. CountingTours counts the calls the tests assert on.
 * FixesDouble emits location fixes in virtual time. failover builds a real FailoverController
 * whose hotspot and internet check do nothing.
 */
package com.pelranor.guidewave.ui.tour

import com.pelranor.guidewave.api
import com.pelranor.guidewave.ctx
import com.pelranor.guidewave.data.api.ApiResult
import com.pelranor.guidewave.data.api.TourCreatedDto
import com.pelranor.guidewave.data.api.TourDto
import com.pelranor.guidewave.data.auth.TokenStore
import com.pelranor.guidewave.data.location.GuideLocation
import com.pelranor.guidewave.data.location.LocationSource
import com.pelranor.guidewave.data.repo.DefaultTourRepository
import com.pelranor.guidewave.data.repo.TourRepository
import com.pelranor.guidewave.service.localnet.AudioRecordMicCaptureLoop
import com.pelranor.guidewave.service.localnet.DefaultLocalAudioServer
import com.pelranor.guidewave.service.localnet.FailoverController
import com.pelranor.guidewave.service.localnet.InternetHealthMonitor
import com.pelranor.guidewave.service.localnet.LocalNetworkManager
import com.pelranor.guidewave.service.localnet.LocalNetworkState
import com.pelranor.guidewave.stub.BackendStub
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking

/** Signs a guide in on the stand-in and starts a tour through the app's own repository. */
fun startTour(stub: BackendStub): Pair<TourRepository, TourCreatedDto> {
    stub.addUser("guide@example.com", "secret123", name = "Gina Guide")
    val tokens = TokenStore(ctx)
    // The token goes straight into the TokenStore that the API client reads, so no login request
    // is made.
    runBlocking { tokens.save(stub.tokenFor("guide@example.com")) }
    val repo = DefaultTourRepository(api(tokens))
    // A failed create does not match the Success cast and throws, ending the test at setup.
    return repo to runBlocking { (repo.create("Old Town") as ApiResult.Success).data }
}

/** The real repository, counting the calls the rules are about. */
class CountingTours(private val real: TourRepository) : TourRepository by real {
    /**
     * gets counts a call when it starts; approves counts it only after the reply returns, so
     * waiting on approves means the reply is in.
     */
    var gets = 0
    var approves = 0
    override suspend fun get(tourId: String): ApiResult<TourDto> {
        gets++
        return real.get(tourId)
    }
    override suspend fun approveSpeaker(tourId: String, identity: String) =
        real.approveSpeaker(tourId, identity).also { approves++ }
}

/** Stands in for the device's location provider: one fix per interval, in (virtual) time. */
class FixesDouble(private vararg val fixes: GuideLocation) : LocationSource {
    var intervalMs = 0L
    /**
     * The flow is cold: intervalMs is recorded when a collector starts, not when the double is
     * built.
     */
    override fun fixes(intervalMs: Long) = flow {
        this@FixesDouble.intervalMs = intervalMs
        // Each fix is emitted and then followed by one interval's delay, so two fixes arrive at 0
        // and 10 s and no third ever comes.
        for (fix in fixes) { emit(fix); delay(intervalMs) }
    }
}

/** The real failover controller; the hotspot never comes up (no Wi-Fi here), internet checks are off. */
fun failover() = FailoverController(
    object : LocalNetworkManager {
        // start does nothing, so the state stays Off for the whole test.
        override val state = MutableStateFlow<LocalNetworkState>(LocalNetworkState.Off)
        override fun start(tourId: String, serverPort: Int) = Unit
        override fun stop() = Unit
        override fun onClientCountChanged(count: Int) = Unit
    },
    DefaultLocalAudioServer(),
    AudioRecordMicCaptureLoop(ctx),
    object : InternetHealthMonitor {
        override fun start(onValidated: () -> Unit, onLost: () -> Unit) = Unit
        override fun stop() = Unit
    },
)
