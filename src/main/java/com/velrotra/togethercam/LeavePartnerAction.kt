/*
 * Builds a deferred action that asks api to remove the given partner by id.
 */
package com.velrotra.togethercam

internal fun leavePartnerAction(api: Api, partner: Partner): suspend () -> Unit = {
    api.leave(partner.id)
}
