/*
 * Stand-in for the LiveKit Android SDK's video view (see LiveKit.kt): a plain view that a video
 * track paints.
 */
package io.livekit.android.renderer

import android.content.Context
import android.view.View

class TextureViewRenderer(context: Context) : View(context)
