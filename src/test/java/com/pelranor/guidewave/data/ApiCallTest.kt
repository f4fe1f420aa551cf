/*
 * Checks how apiCall turns Retrofit responses into ApiResult values. JSON error bodies, non-JSON
 * bodies and empty bodies all become Failure carrying the status, the message and per-field
 * errors. An empty 204 becomes Success(Unit), and a request to a port with nothing listening comes
 * back from the real repository as NetworkError.
 */
package com.pelranor.guidewave.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelranor.guidewave.data.api.ApiResult
import com.pelranor.guidewave.data.api.apiCall
import com.pelranor.guidewave.data.repo.DefaultTourRepository
import com.pelranor.guidewave.di.NetworkModule
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.Response

@RunWith(AndroidJUnit4::class)
class ApiCallTest : StubRepoTest() {

    private fun error(code: Int, body: String, type: String = "application/json") =
        Response.error<Unit>(code, body.toResponseBody(type.toMediaType()))

    @Test
    fun errorBodiesBecomeFailures() = runBlocking<Unit> {
        // The phone error is a bare string in the body, yet it is expected as a one-item list, the
        // same as the array form.
        val r = apiCall { error(422, """{"message":"Bad","errors":{"email":["Taken."],"phone":"Short."}}""") }
        assertEquals(ApiResult.Failure(422, "Bad", mapOf("email" to listOf("Taken."), "phone" to listOf("Short."))), r)
        val gone = apiCall { error(410, """{"message":"Ended"}""") } as ApiResult.Failure
        assertTrue(gone.isGone && !gone.isUnauthenticated() && gone.fieldErrors.isEmpty())
        // A body that isn't JSON still gives a Failure with its status.
        val html = apiCall { error(502, "<html>Bad gateway</html>", "text/html") } as ApiResult.Failure
        assertEquals(502, html.status)
        assertNull(html.message)
        // An empty 401 body still counts as unauthenticated, so that check rests on the status
        // alone.
        assertTrue((apiCall { error(401, "") } as ApiResult.Failure).isUnauthenticated())
    }

    @Test
    fun emptySuccessIsUnitAndUnreachableServerIsNetworkError() = runBlocking<Unit> {
        assertEquals(ApiResult.Success(Unit), apiCall { Response.success<Unit>(204, null) })
        // Binding port 0 takes a free loopback port, and closing the socket at once leaves nothing
        // listening there, so the connection is refused.
        val port = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        // Only the base URL changes; the OkHttp client and JSON converter are the ones
        // NetworkModule builds for the app.
        val retrofit = NetworkModule.retrofit(NetworkModule.okHttp(tokenStore), NetworkModule.json())
            .newBuilder().baseUrl("http://127.0.0.1:$port/api/v1/").build()
        val repo = DefaultTourRepository(NetworkModule.api(retrofit))
        assertTrue(repo.get("x") is ApiResult.NetworkError)
    }
}
