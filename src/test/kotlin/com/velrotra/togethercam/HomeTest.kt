/*
 * Tests the home screen against the StubServer: partners, history, polling, invite codes, pairing,
 * per-partner sharing and unpairing. Setup goes through the ann and bob Api objects directly;
 * checks read the screen or ask the server, through bob.me(), what bob sees of ann.
 */
package com.velrotra.togethercam

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : AppHarness() {
    private val ann by lazy { user("ann") }
    private val bob by lazy { user("bob") }

    /** Pairs ann and bob through the server. */
    private fun pair() = runBlocking { bob.accept(ann.invite()) }

    /**
     * bob has at most one partner in these tests, so this gives ann's entry or null when bob has
     * none.
     */
    private fun bobSeesAnn() = runBlocking { bob.me() }.getJSONArray("partners").let { if (it.length() == 0) null else it.getJSONObject(0) }

    @Test
    fun loadsPartnersAndHistoryAndPolls() {
        pair()
        runBlocking {
            bob.shareWith(ann.userId!!, true)
            bob.setSharing(true)
            // A viewer token request makes the server log a view, which gives ann's history one
            // entry.
            ann.lkToken("viewer", bob.userId)
        }
        logIn("ann")
        waitFor("You viewed bob \u2014")
        assertTrue(shows("SHARING WITH YOU"))
        // The time shows in the local zone, not as the server's text.
        assertFalse(shows(runBlocking { ann.viewLog() }.getJSONObject(0).getString("created")))
        // After bob leaves and the next poll runs, the entry must name a former partner and the
        // shared-with-you line must go.
        runBlocking { bob.leave(ann.userId!!) }
        rule.mainClock.advanceTimeBy(10_000)
        waitFor("You viewed a former partner \u2014")
        assertFalse(shows("SHARING WITH YOU"))
    }

    @Test
    fun inviteCodeShows() {
        ann
        logIn("ann")
        click("GET AN INVITE CODE")
        // The code exists at the server only after the button's request; the screen must then show
        // it.
        rule.waitUntil(10_000) { server.users.first { it.name == "ann" }.code != null }
        waitFor(server.users.first { it.name == "ann" }.code!!)
    }

    @Test
    fun pairWithCode() {
        ann
        val code = runBlocking { bob.invite() }
        logIn("ann")
        // Three letters keep PAIR disabled; six enable it, and the field shows them upper-cased.
        type("PARTNER'S CODE", "zzz")
        rule.onNodeWithText("PAIR").assertIsNotEnabled()
        type("PARTNER'S CODE", "zzzzzz")
        rule.onNodeWithText("PARTNER'S CODE").assert(hasText("ZZZZZZ"))
        click("PAIR")
        // No user has this code; the field must keep its text after the error.
        waitFor("No user has that invite code.")
        rule.onNodeWithText("PARTNER'S CODE").assert(hasText("ZZZZZZ"))
        // A lower-case code still pairs, since the server upper-cases codes on accept.
        type("PARTNER'S CODE", code.lowercase())
        rule.onNodeWithText("PAIR").assertIsEnabled()
        click("PAIR")
        waitFor("bob")
        // The server clears bob's code once it is used, so it must no longer show.
        assertFalse(shows(code))
        assertEquals("ann", bobSeesAnn()?.getString("name"))
    }

    @Test
    fun shareWithOnePartner() {
        pair()
        logIn("ann")
        waitFor("SHOW ME")
        click("SHOW ME")
        waitFor("HIDE ME")
        // From bob's side, theyShare says whether ann shares with him.
        assertTrue(bobSeesAnn()!!.getBoolean("theyShare"))
        click("HIDE ME")
        waitFor("SHOW ME")
        assertFalse(bobSeesAnn()!!.getBoolean("theyShare"))
    }

    @Test
    fun unpairAfterConfirming() {
        pair()
        logIn("ann")
        waitFor("UNPAIR")
        click("UNPAIR")
        waitFor("Unpair from bob?")
        // Restricting the match to dialog nodes tells the dialog's buttons from the home screen's
        // own UNPAIR button.
        rule.onNode(hasText("CANCEL") and hasAnyAncestor(isDialog())).performClick()
        rule.waitUntil { !shows("Unpair from bob?") }
        assertTrue(shows("bob") && bobSeesAnn() != null)
        click("UNPAIR")
        rule.onNode(hasText("UNPAIR") and hasAnyAncestor(isDialog())).performClick()
        waitFor("No partners yet.")
        assertEquals(null, bobSeesAnn())
    }
}
