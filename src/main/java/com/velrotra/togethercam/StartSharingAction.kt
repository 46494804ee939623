/*
 * Builds a deferred action that turns sharing on through api, then starts ShareService.
 */
package com.velrotra.togethercam

import android.content.Context

internal fun startSharingAction(api: Api, ctx: Context): suspend () -> Unit = {
    api.setSharing(true)
    ShareService.start(ctx)
}
