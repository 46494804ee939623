/*
 * Stand-in for the LiveKit Android SDK's room and local participant (see LiveKit.kt). It keeps the
 * url and token it joined with, whether it is connected and whether camera and mic are on. With no
 * media server to ask, a joined room hands on its camera track as a placeholder.
 */
package io.livekit.android.room

import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.flow.MutableSharedFlow

class Room {
    var url: String? = null
    var token: String? = null
    var connected = false
    val localParticipant = LocalParticipant()
    val events = MutableSharedFlow<RoomEvent>(replay = 1)

    suspend fun connect(url: String, token: String) {
        this.url = url
        this.token = token
        connected = true
        events.emit(RoomEvent.TrackSubscribed(VideoTrack()))
    }

    /** Leaving the room stops publishing camera and mic. */
    fun disconnect() {
        connected = false
        localParticipant.cameraOn = false
        localParticipant.micOn = false
    }

    /** The SDK sets up the renderer's drawing surface here; a plain view needs none. */
    fun initVideoRenderer(renderer: TextureViewRenderer) = Unit
}

class LocalParticipant {
    var cameraOn = false
    var micOn = false

    suspend fun setCameraEnabled(enabled: Boolean): Boolean {
        cameraOn = enabled
        return true
    }

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        micOn = enabled
        return true
    }
}
