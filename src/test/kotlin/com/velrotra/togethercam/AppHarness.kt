/*
 * Base for the UI tests: each test gets MainActivity from a Compose rule and its own StubServer on
 * a free port, closed after the test. Helpers find nodes by their visible text, so tests act as a
 * user would. user() makes extra accounts outside the UI, each through its own Api.
 */
package com.velrotra.togethercam

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** MainActivity as Android starts it, against a fresh stub backend. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    /**
     * The annotation goes on the getter, because JUnit looks for rules on public fields or
     * methods.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty backend.
     */
    val server = StubServer()

    @After
    fun closeServer() = server.close()

    /** Another user of the stub backend, driven through an Api with its own preferences. */
    fun user(name: String, password: String = "secret123"): Api {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // Every preferences file Api asks for is redirected to one named after the user, so
        // user("bob") keeps its token in "bob" apart from other users and from the app's "auth".
        val api = Api(object : ContextWrapper(app) {
            override fun getSharedPreferences(n: String, mode: Int) = super.getSharedPreferences(name, mode)
        })
        api.setServer(server.url)
        runBlocking { api.signup(name, "$name@example.com", password) }
        return api
    }

    /**
     * Fetches the nodes without asserting, so a missing text gives false instead of failing; the
     * substring match lets a prefix such as a history line without its time match.
     */
    fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Fails the test if the text has not appeared after 10 seconds.
     */
    fun waitFor(text: String) = rule.waitUntil(10_000) { shows(text) }

    /**
     * Scrolls first so buttons below the visible area can be clicked; this fails unless exactly
     * one node has the text.
     */
    fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)

    /** Logs in through the login screen and waits for the home screen. */
    fun logIn(name: String, password: String = "secret123") {
        type("SERVER", server.url)
        type("EMAIL", "$name@example.com")
        type("PASSWORD", password)
        click("LOG IN")
        waitFor("VIEW HISTORY")
    }
}
