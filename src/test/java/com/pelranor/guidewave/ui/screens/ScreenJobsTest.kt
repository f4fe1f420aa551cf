/*
 * Runs each bottom-navigation screen through MainActivity against BackendStub.shared(), which is
 * reset before every test. open signs in, waits for the role's tab node to exist and clicks it.
 * Tests then wait on texts built from string resources and read the stub's stored records to
 * confirm what the server received. Checkouts leave through a Custom Tab: startedTab pulls the
 * launched intent from the application shadow, and returnFromTab moves the activity through
 * STARTED back to RESUMED so the screen's resume handling runs.
 */
package com.pelranor.guidewave.ui.screens

import com.pelranor.guidewave.button
import com.pelranor.guidewave.ctx
import com.pelranor.guidewave.field
import com.pelranor.guidewave.openApp
import com.pelranor.guidewave.text
import com.pelranor.guidewave.until
import com.pelranor.guidewave.untilShown
import android.app.Application
import android.content.Intent
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelranor.guidewave.R
import com.pelranor.guidewave.data.auth.TokenStore
import com.pelranor.guidewave.stub.BackendStub
import com.pelranor.guidewave.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Each screen reached from the bottom navigation of the matching role, against the stand-in. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h900dp") // taller only: a width qualifier hangs text fields in dialogs (robolectric#8460)
class ScreenJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = BackendStub.shared()

    @Before fun setUp() = stub.reset()

    private fun open(email: String, @androidx.annotation.StringRes tab: Int): ActivityScenario<MainActivity> =
        openApp(email).also {
            // The role's tabs appear once the session has loaded the user.
            val tabNode = hasText(text(tab)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
            // Matching on Role.Tab as well as text keeps other nodes with the same words from
            // being clicked; onAllNodes is polled because onNode fails outright while nothing
            // matches.
            compose.until { compose.onAllNodes(tabNode).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(tabNode).performClick()
        }

    /**
     * Passes when the node carries the Error semantics key, which a text field sets while it shows
     * an error.
     */
    private fun SemanticsNodeInteraction.assertIsError() = assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
    /**
     * The node's top edge in root coordinates; comparing two tops shows which text is drawn higher
     * on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /** The URL of the next activity started as a Custom Tab. */
    private fun startedTab(): String {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so polling consumes launches in order
        // until one appears.
        compose.until { intent = shadowOf(ctx as Application).nextStartedActivity; intent != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        // CustomTabsIntent puts EXTRA_SESSION on its intents, which tells a tab launch apart from
        // a plain view intent.
        assertTrue(intent!!.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        return intent!!.dataString!!
    }

    /** Leaves for the tab and comes back, as the guide does after checkout. */
    private fun ActivityScenario<MainActivity>.returnFromTab() {
        // Dropping to STARTED pauses the resumed activity, and returning to RESUMED resumes it, as
        // when the guide comes back from the tab.
        moveToState(Lifecycle.State.STARTED)
        moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun reportsShowTheStandInsTotalsAndRecentTours() {
        stub.addUser(GUIDE, PASS)
        stub.addPastTour(GUIDE, "Old Town walk", durationMinutes = 30, peak = 5)
        stub.addPastTour(GUIDE, "Harbour tour", durationMinutes = 45, peak = 7)
        stub.addPastTour(GUIDE, "Castle now", status = "live", durationMinutes = 10, peak = 3)
        open(GUIDE, R.string.nav_tours)

        // 85 is the sum of all three tours' minutes, 30 + 45 + 10, so the live tour counts toward
        // the totals.
        compose.untilShown(text(R.string.reports_total_summary, 3, 85))
        compose.onNodeWithText("Harbour tour").assertExists()
        compose.onNodeWithText(text(R.string.reports_tour_meta, 45, 7)).assertExists()
        compose.onNodeWithText(text(R.string.reports_tour_meta, 30, 5)).assertExists()
        compose.onNodeWithText(text(R.string.tour_live_now)).assertExists()
        // The live tour is listed above the finished ones even though it was added last.
        assertTrue(top("Castle now") < top("Harbour tour"))
    }

    @Test
    fun buyingMinutesAndSwitchingPlanOpenTheCheckoutAndChangeNothingUntilPaid() {
        stub.addUser(GUIDE, PASS) // Guide Pro, 600 minutes, extra minutes allowed
        val scenario = open(GUIDE, R.string.nav_plan)
        compose.untilShown(text(R.string.subscription_minutes_remaining, 600))
        // Drains any launches already recorded so that startedTab sees only the one caused by the
        // buy tap.
        while (shadowOf(ctx as Application).nextStartedActivity != null) Unit

        compose.onNodeWithText(text(R.string.subscription_cost, 90, "EGP")).assertExists() // 60 × 1.5
        compose.button(text(R.string.subscription_buy)).performClick()
        assertTrue(startedTab().startsWith("http://127.0.0.1:8790/checkout/"))
        scenario.returnFromTab()
        compose.untilShown(text(R.string.subscription_minutes_remaining, 600))
        // Returning without paying leaves 600 minutes on screen and no extra minutes on the stored
        // user.
        assertEquals(0, stub.user(GUIDE)["extra_minutes"])

        compose.button(text(R.string.subscription_switch, "Free")).performClick()
        val planCheckout = startedTab()
        scenario.returnFromTab()
        compose.untilShown(text(R.string.subscription_switch, "Free"))
        // Switching plans also waits for payment: the button still offers Free and the stored
        // plan_id is still 2.
        assertEquals(2L, stub.user(GUIDE)["plan_id"])

        // Only paying the recorded checkout in the stub and returning again changes the plan, so
        // the button then offers the other plan.
        stub.payCheckout(planCheckout)
        scenario.returnFromTab()
        compose.untilShown(text(R.string.subscription_switch, "Guide Pro"))
    }

    @Test
    fun addingAGuideChecksThePasswordShowsServerErrorsAndPutsTheGuideFirst() {
        val company = stub.addCompany("Nile Tours", OWNER, PASS, guideLimit = 3)
        stub.addUser("mona@nile.io", PASS, "Mona Salah", "company_guide", companyId = company)
        open(OWNER, R.string.nav_roster)
        // A limit of 3 with one existing guide leaves 2.
        compose.untilShown(text(R.string.guides_remaining, 2))

        compose.button("+").performClick()
        compose.field(text(R.string.add_guide_name)).performTextReplacement("Khaled Ali")
        compose.field(text(R.string.add_guide_email)).performTextReplacement("mona@nile.io")
        // Five characters are below the 8 named in the label, so submit stays disabled.
        compose.field(text(R.string.add_guide_password, 8)).performTextReplacement("12345")
        val submit = compose.button(text(R.string.add_guide_submit))
        submit.assertIsNotEnabled()

        compose.field(text(R.string.add_guide_password, 8)).performTextReplacement("secret123")
        submit.assertIsEnabled().performClick()
        // The server rejects the duplicate email; its message is shown as sent and the email field
        // is marked as an error.
        compose.untilShown("The email has already been taken.")
        compose.field(text(R.string.add_guide_email)).assertIsError()

        compose.field(text(R.string.add_guide_email)).performTextReplacement("khaled@nile.io")
        submit.performClick()
        compose.untilShown(text(R.string.guides_remaining, 1))
        // After the add, 1 guide remains and the new guide is listed above the older one.
        assertTrue(top("khaled@nile.io") < top("mona@nile.io"))
    }

    @Test
    fun disablingAGuideAsksFirstAndAtTheLimitTheLimitMessageShows() {
        val company = stub.addCompany("Nile Tours", OWNER, PASS, guideLimit = 1)
        stub.addUser("mona@nile.io", PASS, "Mona Salah", "company_guide", companyId = company)
        stub.addPastTour("mona@nile.io", "Nile walk")
        open(OWNER, R.string.nav_roster)
        // With a limit of 1, the one existing guide already fills it, so the limit message shows.
        compose.untilShown(text(R.string.guides_limit_reached))
        compose.onAllNodesWithText(text(R.string.guide_tours_count, 1)).assertCountEquals(2) // activity card and row

        compose.onNode(isToggleable()).performClick()
        compose.untilShown(text(R.string.guide_disable_message))
        // Flipping the switch only opens the confirmation; the stored guide stays active until
        // confirm is tapped.
        assertEquals(true, stub.user("mona@nile.io")["is_active"])
        compose.button(text(R.string.guide_disable_confirm)).performClick()
        compose.untilShown(text(R.string.guide_disabled_label))
        assertEquals(false, stub.user("mona@nile.io")["is_active"])
    }

    @Test
    fun accountSavesANameRefusesAWrongCurrentPasswordAndSignsOut() {
        stub.addUser(GUIDE, PASS, name = "Sara Guide")
        open(GUIDE, R.string.nav_account)
        compose.untilShown("Sara Guide")

        compose.field(text(R.string.profile_name)).performTextReplacement("Sara Nabil")
        compose.button(text(R.string.profile_save)).performClick()
        compose.untilShown(text(R.string.profile_saved))
        assertEquals("Sara Nabil", stub.user(GUIDE)["name"])

        // A new password with a wrong current one is refused by the server: its message shows, the
        // current-password field is marked as an error, and the stored password is unchanged.
        compose.field(text(R.string.profile_current_password)).performTextReplacement("wrong-pass")
        compose.field(text(R.string.profile_new_password)).performTextReplacement("newsecret1")
        compose.button(text(R.string.profile_save)).performClick()
        compose.untilShown("The current password is incorrect.")
        compose.field(text(R.string.profile_current_password)).assertIsError()
        assertEquals(PASS, stub.user(GUIDE)["password"])

        compose.button(text(R.string.profile_sign_out)).performClick()
        compose.untilShown(text(R.string.login_submit))
        // Sign-out returns to the login button and leaves no token in a freshly created
        // TokenStore.
        assertNull(runBlocking { TokenStore(ctx).load() })
    }

    /**
     * Shared credentials for the seeded guide and company owner; every seeded account uses PASS.
     */
    private companion object {
        const val GUIDE = "sara@guides.io"
        const val OWNER = "owner@nile.io"
        const val PASS = "secret123"
    }
}
