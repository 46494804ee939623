/*
 * Signs out: clears sharing, stops the share service, calls logout, then sets loggedIn false.
 */
package com.velrotra.togethercam

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Sign-out flow: try to stop sharing (a failure is ignored), stop the
 * share service, log out of the api, then flip `loggedIn` to false.
 */
internal suspend fun appLogout(
    ctx: Context,
    api: Api,
    loggedIn: MutableState<Boolean>,
) {
    runCatching { api.setSharing(false) }
    ShareService.stop(ctx)
    api.logout()
    // Reached only if logout returns without throwing.
    loggedIn.value = false
}
