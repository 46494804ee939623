/*
 * Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), whose WebRTC and audio-switch
 * dependencies are not served here. Only what ShareService and ViewerScreen call, in the SDK's own
 * package names; no network and no media.
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    /** Every room made so far, newest last, so that tests can read what was done with them. */
    val rooms = mutableListOf<Room>()

    fun create(appContext: Context): Room = Room().also { rooms += it }
}
