/*
 * Foreground service that shares the camera and microphone while sharing is on. It shows a
 * notification, takes a sharer token from the server and joins the user's own media room with
 * camera and mic on. Starting it again while it runs changes nothing; stopping it leaves the room.
 */
package com.velrotra.togethercam

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ShareService : Service() {
    private val scope = MainScope()
    private var room: Room? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channel = NotificationChannel(CHANNEL, "Sharing", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        startForeground(NOTIFICATION_ID, Notification.Builder(this, CHANNEL)
            .setContentTitle("Sharing your camera and mic")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setOngoing(true)
            .build())
        // The home screen calls start on every poll while sharing is on: join only once.
        if (room == null) {
            val r = LiveKit.create(applicationContext)
            room = r
            scope.launch {
                try {
                    val t = Api(this@ShareService).lkToken("sharer")
                    r.connect(t.getString("url"), t.getString("token"))
                    r.localParticipant.setCameraEnabled(true)
                    r.localParticipant.setMicrophoneEnabled(true)
                } catch (e: Exception) {
                    // The next poll starts the service again and retries.
                    stopSelf()
                }
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        room?.disconnect()
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "sharing"
        private const val NOTIFICATION_ID = 1

        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, ShareService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, ShareService::class.java))
        }
    }
}
