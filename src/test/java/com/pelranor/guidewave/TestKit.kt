/*
 * Shared helpers for the Robolectric tests. They reach the app context and its strings, reset the
 * shared backend stub and the stored token, launch MainActivity with or without a saved sign-in,
 * build the app's network client by hand, and poll the main looper until a condition holds, with
 * Compose test rule shortcuts built on that polling.
 */
package com.pelranor.guidewave

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelranor.guidewave.data.api.GuideWaveApi
import com.pelranor.guidewave.data.auth.TokenStore
import com.pelranor.guidewave.di.NetworkModule
import com.pelranor.guidewave.stub.BackendStub
import com.pelranor.guidewave.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

internal val ctx: Context get() = ApplicationProvider.getApplicationContext()
/**
 * Formats a string resource with its arguments, so tests compare against the same text the UI
 * shows.
 */
internal fun text(id: Int, vararg args: Any): String = ctx.getString(id, *args)

/**
 * Wipes the stand-in and the stored token. The DataStore behind TokenStore is one per process
 * (bound to the first test's app), so a token left by an earlier test would otherwise survive.
 */
internal fun freshStart(): BackendStub = BackendStub.shared().also {
    it.reset()
    runBlocking { TokenStore(ctx).clear() }
}

/** Opens the app, with [email]'s token stored first when given (a restart of a signed-in app). */
internal fun openApp(email: String? = null): ActivityScenario<MainActivity> {
    // The token is saved before launch, so the first screen already finds a signed-in user.
    if (email != null) runBlocking { TokenStore(ctx).save(BackendStub.shared().tokenFor(email)) }
    return ActivityScenario.launch(MainActivity::class.java)
}

/** The app's own network stack, built without Hilt, on [tokens]. */
internal fun api(tokens: TokenStore): GuideWaveApi =
    NetworkModule.api(NetworkModule.retrofit(NetworkModule.okHttp(tokens), NetworkModule.json()))

/** Runs the main looper (where view-model coroutines resume) until [cond] holds. */
internal fun idleUntil(before: () -> Unit = {}, cond: () -> Boolean) {
    // The 10-second deadline is checked only after the condition fails, so cond always gets at
    // least one look, and a timeout throws IllegalStateException from check.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Each pass drains queued main-looper work, then runs before (the rule's waitForIdle in
        // until), so cond sees a settled state; passes are 20 ms apart.
        shadowOf(Looper.getMainLooper()).idle()
        before()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(20)
    }
}

internal fun ComposeTestRule.until(cond: () -> Boolean) = idleUntil({ waitForIdle() }, cond)

/**
 * Substring matching lets a short string match longer text that contains it. Fetching nodes
 * instead of asserting returns false rather than throwing, which until needs for polling.
 */
internal fun ComposeTestRule.shows(s: String) = onAllNodesWithText(s, substring = true).fetchSemanticsNodes().isNotEmpty()
internal fun ComposeTestRule.untilShown(s: String) = until { shows(s) }
/**
 * Both matchers require an action as well as the text, so a label that shows both as plain text
 * and on a control picks the control.
 */
internal fun ComposeTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))
internal fun ComposeTestRule.button(label: String) = onNode(hasClickAction() and hasText(label))
