/*
 * Stand-in for the LiveKit Android SDK's tracks (see LiveKit.kt). With no media, a video track
 * shows in its renderers as a plain slate-blue placeholder.
 */
package io.livekit.android.room.track

import io.livekit.android.renderer.TextureViewRenderer

open class Track

class VideoTrack : Track() {
    val renderers = mutableListOf<TextureViewRenderer>()

    fun addRenderer(renderer: TextureViewRenderer) {
        renderers += renderer
        renderer.setBackgroundColor(0xFF2E4A6B.toInt())
    }
}
