package com.pelranor.guidewave.ui.screens

import android.content.Context
import android.os.Looper
import androidx.annotation.StringRes
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelranor.guidewave.data.auth.TokenStore
import com.pelranor.guidewave.stub.BackendStub
import com.pelranor.guidewave.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

val app: Context get() = ApplicationProvider.getApplicationContext()

fun str(@StringRes id: Int, vararg args: Any): String = app.getString(id, *args)

/** Stores [email]'s token as a signed-in session would, then opens the app on home. */
fun launchSignedIn(stub: BackendStub, email: String): ActivityScenario<MainActivity> {
    runBlocking { TokenStore(app).save(stub.tokenFor(email)) }
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Runs the main looper (where network answers land) until [cond] holds. */
fun ComposeTestRule.await(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

fun ComposeTestRule.shows(text: String): Boolean =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.awaitText(text: String) = await { shows(text) }
