/*
 * Shows one partner's camera: takes a viewer token for the partner, joins the partner's media room
 * and renders the video track it receives. A refusal (the partner not sharing) shows as the error
 * line; leaving the screen leaves the room.
 */
package com.velrotra.togethercam

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.launch

/**
 * Builds one Room per composition with remember, and both effects are keyed on it, so the token
 * request, the connect and the disconnect each run once for that room rather than on every
 * recomposition.
 */
@Composable
fun ViewerScreen(api: Api, partner: Partner, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val room = remember { LiveKit.create(ctx.applicationContext) }
    // Stays empty until the token request or the connect throws; the empty string is passed to
    // ErrorText unchanged.
    var error by remember { mutableStateOf("") }
    var video by remember { mutableStateOf<VideoTrack?>(null) }

    LaunchedEffect(room) {
        // Collects room events in a child of the effect, next to the connect, so it is cancelled
        // when the effect leaves; only VideoTrack payloads are kept, and each one replaces the
        // previous value of video.
        launch {
            room.events.collect { e ->
                if (e is RoomEvent.TrackSubscribed) (e.track as? VideoTrack)?.let { video = it }
            }
        }
        try {
            val t = api.lkToken("viewer", partner.id)
            room.connect(t.getString("url"), t.getString("token"))
        } catch (e: Exception) {
            // Shows the exception's message, for example the refusal "bob is not sharing with
            // you." that the tests expect, or the fixed text when the message is null.
            error = e.message ?: "Can't reach the server."
        }
    }
    DisposableEffect(room) {
        // Runs when the screen leaves composition, whether or not connect succeeded.
        onDispose { room.disconnect() }
    }

    Screen {
        Title()
        Heading(partner.name)
        ErrorText(error)
        // Nothing is rendered until a track arrives; the factory sets up the view and hands it to
        // that track, and the 3:4 ratio makes a 360-wide view 480 tall.
        video?.let { track ->
            AndroidView(
                factory = { c ->
                    TextureViewRenderer(c).also {
                        room.initVideoRenderer(it)
                        track.addRenderer(it)
                    }
                },
                modifier = Modifier.fillMaxWidth().aspectRatio(3f / 4f),
            )
        }
        CyberButton("Back", color = Dim, onClick = onBack)
    }
}
