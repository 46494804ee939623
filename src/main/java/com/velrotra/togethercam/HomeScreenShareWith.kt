/*
 * Turns sharing with one partner on or off by partner id.
 */
package com.velrotra.togethercam

/** Server-side flip of sharing with one partner on or off. */
internal suspend fun homeScreenShareWith(api: Api, partner: Partner, on: Boolean) {
    api.shareWith(partner.id, on)
}
