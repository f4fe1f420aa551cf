/*
 * Drives sign-in, registration, restart and sign-out through MainActivity, with the stub seeded
 * per test by freshStart. Each openApp starts a fresh activity, so opening twice in one test
 * checks what survives a restart through the stored token. Registration tests fill fields by
 * label, answer the system document picker through the activity shadow, and read the stub's stored
 * user after the activity closes. pick and answerPick rely on order: the choose-file button is
 * clicked first, then the pending picker request is answered.
 */
package com.pelranor.guidewave.ui.session

import com.pelranor.guidewave.button
import com.pelranor.guidewave.ctx
import com.pelranor.guidewave.field
import com.pelranor.guidewave.freshStart
import com.pelranor.guidewave.openApp
import com.pelranor.guidewave.text
import com.pelranor.guidewave.until
import com.pelranor.guidewave.untilShown
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelranor.guidewave.R
import com.pelranor.guidewave.ui.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Sign-in, registration, restart and sign-out, run through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionJourneyTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = freshStart()

    /**
     * The greeting with the user's name marks that home opened for that user.
     */
    private fun home(name: String) = text(R.string.home_greeting, name)

    @Test
    fun wrongPasswordShowsServerMessageAndEmptyFieldKeepsSignInDisabled() {
        stub.addUser("mona@x.io", "secret123", "Mona")
        openApp().use {
            compose.untilShown(text(R.string.login_title))
            val signIn = compose.button(text(R.string.login_submit))
            // Sign-in stays disabled until both email and password hold text.
            signIn.assertIsNotEnabled()
            compose.field(text(R.string.session_email)).performTextInput("mona@x.io")
            signIn.assertIsNotEnabled()
            compose.field(text(R.string.session_password)).performTextInput("wrong-pass")
            signIn.assertIsEnabled().performClick()
            // The server's message is shown as sent and no greeting appears, so the failed attempt
            // never reached home.
            compose.untilShown("These credentials do not match our records.")
            assertTrue(compose.onAllNodesWithText(home("Mona")).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun rightPasswordOpensHomeAndRestartWithTheStoredTokenOpensHomeDirectly() {
        stub.addUser("mona@x.io", "secret123", "Mona")
        openApp().use {
            compose.untilShown(text(R.string.login_title))
            compose.field(text(R.string.session_email)).performTextInput("mona@x.io")
            compose.field(text(R.string.session_password)).performTextInput("secret123")
            compose.button(text(R.string.login_submit)).performClick()
            compose.untilShown(home("Mona"))
        }
        // A new activity (and its view models) reads the token the sign-in stored.
        openApp().use { compose.untilShown(home("Mona")) }
    }

    @Test
    fun signOutFromHomeReturnsToSignInAndARestartThenOpensSignIn() {
        stub.addUser("mona@x.io", "secret123", "Mona")
        openApp("mona@x.io").use {
            compose.untilShown(home("Mona"))
            compose.onNodeWithContentDescription(text(R.string.home_sign_out)).performClick()
            compose.untilShown(text(R.string.login_title))
        }
        // A restart after sign-out opens sign-in, so the stored token was cleared.
        openApp().use { compose.untilShown(text(R.string.login_title)) }
    }

    @Test
    fun individualRegistrationWithPickedDocumentsReachesThePendingNoticeThenHome() {
        openApp().use { app ->
            compose.untilShown(text(R.string.login_title))
            compose.button(text(R.string.login_register_individual)).performClick()
            compose.untilShown(text(R.string.register_individual_title))
            fill(R.string.register_name to "Ali Hassan", R.string.session_email to "ali@x.io",
                R.string.register_phone to "+20 100 123 4567", R.string.session_password to "secret123")
            // Each pick fills the next of three empty document slots, in order.
            repeat(3) { pick(app, "doc$it.pdf") }
            submitAndAcknowledge()
            compose.untilShown(home("Ali Hassan"))
            compose.untilShown(text(R.string.home_pending_notice))
        }
        val stored = stub.user("ali@x.io")
        assertEquals("pending", stored["status"])
        // The stored documents are named by slot, in the order the three picks filled them.
        assertEquals(listOf("national_id_front", "national_id_back", "tourism_license"), stored["documents"])
    }

    @Test
    fun companyRegistrationReachesThePendingNoticeThenHomeWithTheRosterTab() {
        openApp().use { app ->
            compose.untilShown(text(R.string.login_title))
            compose.button(text(R.string.login_register_company)).performClick()
            compose.untilShown(text(R.string.register_company_title))
            fill(R.string.register_company_name to "Nile Tours", R.string.register_owner_name to "Sara Adel",
                R.string.session_email to "sara@x.io", R.string.register_phone to "01001234567",
                R.string.session_password to "secret123")
            // An unreadable pick (empty file) shows an error and keeps the previously picked file.
            pick(app, "register.pdf")
            compose.button(text(R.string.register_replace_file)).performScrollTo().performClick()
            answerPick(app, File(ctx.cacheDir, "empty.pdf").apply { writeBytes(ByteArray(0)) })
            compose.untilShown(text(R.string.register_document_unreadable))
            // Only one slot shows replace, so the failed pick neither cleared the first file nor
            // filled a slot.
            assertEquals(1, count(R.string.register_replace_file))
            pick(app, "tax.pdf")
            submitAndAcknowledge()
            compose.untilShown(home("Sara Adel"))
            // Bottom navigation follows the role: a company owner gets the roster, not the plan.
            compose.untilShown(text(R.string.nav_roster))
            assertTrue(compose.onAllNodesWithText(text(R.string.nav_plan)).fetchSemanticsNodes().isEmpty())
        }
        assertEquals("company_owner", stub.user("sara@x.io")["account_type"])
    }

    private fun fill(vararg values: Pair<Int, String>) = values.forEach { (label, value) ->
        compose.field(text(label)).performScrollTo().performTextInput(value)
    }

    private fun count(label: Int) = compose.onAllNodesWithText(text(label)).fetchSemanticsNodes().size

    /** Opens the next "choose file" picker and answers it with a small file named [name]. */
    private fun pick(app: ActivityScenario<MainActivity>, name: String) {
        val left = count(R.string.register_choose_file)
        // Always clicks the first remaining choose-file button, so slots fill top to bottom.
        compose.onAllNodesWithText(text(R.string.register_choose_file))[0].performScrollTo().performClick()
        // A small file that starts with a PDF header line is readable, unlike the empty file.
        answerPick(app, File(ctx.cacheDir, name).apply { writeBytes("%PDF-1.4 $name".toByteArray()) })
        // A successful pick turns one choose-file button into a replace button, so the count drops
        // by one.
        compose.until { count(R.string.register_choose_file) == left - 1 }
    }

    /** Answers the system document picker the screen just opened with [file]. */
    private fun answerPick(app: ActivityScenario<MainActivity>, file: File) {
        // Waits for the click to be handled so the picker launch is recorded before the shadow is
        // read.
        compose.waitForIdle()
        app.onActivity { activity ->
            val shadow = shadowOf(activity)
            // The request is removed from the shadow, so each call answers exactly one launch.
            val request = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            // The result is delivered as RESULT_OK with the file's URI as data, the shape a
            // document picker returns.
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    private fun submitAndAcknowledge() {
        // The form's only toggleable node must be switched on before submit becomes enabled.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.button(text(R.string.register_submit)).performScrollTo().assertIsEnabled().performClick()
        // Registration lands on a pending screen that must be acknowledged before home opens.
        compose.untilShown(text(R.string.register_pending_title))
        compose.button(text(R.string.register_pending_continue)).performClick()
    }
}
