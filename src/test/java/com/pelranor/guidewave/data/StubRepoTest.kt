/*
 * Base for the repository tests: each subclass builds the app's API client over a real TokenStore
 * against the shared stub, and the stub is reset before every test. ok and failure unwrap an
 * ApiResult or fail the test with the whole result in the message.
 */
package com.pelranor.guidewave.data

import com.pelranor.guidewave.api
import com.pelranor.guidewave.ctx
import com.pelranor.guidewave.data.api.ApiResult
import com.pelranor.guidewave.data.auth.TokenStore
import com.pelranor.guidewave.stub.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before

/** The app's own network stack (NetworkModule, TokenStore) against the shared backend stand-in. */
abstract class StubRepoTest {
    protected val stub = BackendStub.shared()
    protected val tokenStore = TokenStore(ctx)
    protected val api = api(tokenStore)

    @Before
    fun resetStub() = stub.reset()

    /**
     * Signing in only saves the stub's token for the email, without a login call.
     */
    protected fun signIn(email: String) = runBlocking<Unit> { tokenStore.save(stub.tokenFor(email)) }

    protected fun <T> ApiResult<T>.ok(): T =
        (this as? ApiResult.Success)?.data ?: throw AssertionError("expected Success, got $this")

    /**
     * The status mismatch message is the whole Failure's toString, so the test output also shows
     * its message and field errors.
     */
    protected fun ApiResult<*>.failure(status: Int): ApiResult.Failure =
        ((this as? ApiResult.Failure) ?: throw AssertionError("expected Failure $status, got $this"))
            .also { assertEquals(it.toString(), status, it.status) }
}
