/*
 * Stops local sharing; if setSharing throws, the share service is left running.
 */
package com.velrotra.togethercam

import android.content.Context

/**
 * Stop the local share: clear the server flag, then stop the share service.
 */
internal suspend fun homeScreenStopSharing(api: Api, ctx: Context) {
    api.setSharing(false)
    ShareService.stop(ctx)
}
