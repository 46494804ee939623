/*
 * Checks the first screen: with nothing stored it shows login, and once server, token and userId
 * are written to "auth", a recreated activity goes straight home.
 */
package com.velrotra.togethercam

import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Test

class StartTest : AppHarness() {
    @Test
    fun freshStartShowsLoginAndStoredTokenShowsHome() {
        listOf("SERVER", "EMAIL", "PASSWORD", "LOG IN").forEach { waitFor(it) }
        val ann = user("ann")
        rule.activity.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().putString("server", server.url)
            .putString("token", ann.token).putString("userId", ann.userId).apply()
        rule.activityRule.scenario.recreate()
        waitFor("VIEW HISTORY")
        assertFalse(shows("LOG IN"))
    }
}
