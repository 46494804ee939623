/*
 * Builds a deferred action that asks api for a new invite code; the refresh after it shows the
 * code from the profile.
 */
package com.velrotra.togethercam

internal fun createInviteCodeAction(api: Api): suspend () -> Unit = {
    api.invite()
}
