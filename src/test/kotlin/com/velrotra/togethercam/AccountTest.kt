/*
 * Drives the login and sign-up forms of MainActivity against a fresh StubServer and checks what is
 * kept in the "auth" preferences. Accounts are made directly through user() before the UI is used.
 * Recreating the activity shows what the app does on start with the stored values.
 */
package com.velrotra.togethercam

import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : AppHarness() {
    /**
     * A getter, so each read uses the current activity, which is a new one after recreate.
     */
    private val prefs get() = rule.activity.getSharedPreferences("auth", Context.MODE_PRIVATE)

    @Test
    fun logInAfterWrongPassword() {
        // Registers ann with the default password, so "wrong" must fail.
        user("ann")
        type("SERVER", server.url)
        type("EMAIL", "ann@example.com")
        type("PASSWORD", "wrong")
        click("LOG IN")
        waitFor("Failed to authenticate.")
        assertTrue(shows("LOG IN"))
        logIn("ann")
        assertFalse(shows("Failed to authenticate."))
    }

    @Test
    fun signUpLogsIn() {
        user("bob")
        click("CREATE AN ACCOUNT")
        type("SERVER", server.url)
        type("NAME", "Bob")
        type("EMAIL", "bob@example.com")
        type("PASSWORD", "pw")
        click("SIGN UP")
        waitFor("The email is already in use.")
        type("EMAIL", "bob2@example.com")
        click("SIGN UP")
        waitFor("VIEW HISTORY")
        assertTrue(server.users.any { it.email == "bob2@example.com" && it.name == "Bob" })
    }

    @Test
    fun switchForms() {
        click("CREATE AN ACCOUNT")
        waitFor("SIGN UP")
        assertTrue(shows("NAME"))
        click("I HAVE AN ACCOUNT")
        waitFor("LOG IN")
        assertFalse(shows("NAME"))
    }

    @Test
    fun logOutForgetsToken() {
        user("ann")
        logIn("ann")
        click("LOG OUT")
        waitFor("LOG IN")
        assertNull(prefs.getString("token", null))
        // After the restart the login screen must come back, not home.
        rule.activityRule.scenario.recreate()
        waitFor("LOG IN")
    }

    @Test
    fun unknownTokenReturnsToLogin() {
        // Stores a token the server never issued; the test expects the app to return to login and
        // clear it.
        prefs.edit().putString("server", server.url).putString("token", "forgotten").apply()
        rule.activityRule.scenario.recreate()
        waitFor("LOG IN")
        assertNull(prefs.getString("token", null))
    }
}
