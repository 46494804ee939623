/*
 * Stand-in for the LiveKit Android SDK's room events (see LiveKit.kt): only the one ViewerScreen reads.
 */
package io.livekit.android.events

import io.livekit.android.room.track.Track

sealed class RoomEvent {
    class TrackSubscribed(val track: Track) : RoomEvent()
}
