/*
 * Tests sharing and viewing. The StubServer records each user's sharing flag and which room each
 * media token opens, and LiveKit.rooms lists every Room created. The app's start request is only
 * recorded here, so the tests take the recorded intent and run ShareService themselves through a
 * ServiceController.
 */
package com.velrotra.togethercam

import android.Manifest
import android.app.Application
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

class CameraTest : AppHarness() {
    /**
     * The application's shadow records started and stopped services and takes permission grants.
     */
    private val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
    /**
     * lazy, so an account is made only when a test touches it; a bare "ann" line forces it before
     * logging in.
     */
    private val ann by lazy { user("ann") }
    private val bob by lazy { user("bob") }
    private fun annOnServer() = server.users.first { it.name == "ann" }

    private fun grant() = app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.POST_NOTIFICATIONS)

    /** Runs ShareService the way Android does for the start request the app made. */
    private fun runStartedService(): ServiceController<ShareService> {
        // Peeking leaves the request queued; nextStartedService then takes it off.
        rule.waitUntil(10_000) { app.peekNextStartedService() != null }
        val intent: Intent = app.nextStartedService
        assertEquals(ShareService::class.java.name, intent.component?.className)
        // Calls onCreate and then onStartCommand with flags 0 and startId 1.
        return Robolectric.buildService(ShareService::class.java, intent).create().startCommand(0, 1)
    }

    private fun startSharing(): ServiceController<ShareService> {
        ann
        grant()
        logIn("ann")
        click("START SHARING")
        waitFor("SHARING IS ON")
        assertTrue(annOnServer().sharing)
        return runStartedService()
    }

    @Test
    fun startSharingJoinsOwnRoom() {
        val service = startSharing()
        val n: Notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Sharing your camera and mic", n.extras.getString(Notification.EXTRA_TITLE))
        val room = LiveKit.rooms.last()
        // The service's coroutine resumes on the main looper, which a device runs on its own.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); room.localParticipant.micOn }
        assertTrue(room.connected && room.localParticipant.cameraOn)
        // roomTokens maps each token to the sharer's id, so this proves the service joined ann's
        // own room.
        assertEquals(annOnServer().id, server.roomTokens[room.token])
    }

    @Test
    fun deniedPermissionTurnsNothingOn() {
        ann
        logIn("ann")
        click("START SHARING")
        // Answers the app's permission request as denied by calling the activity's callback on the
        // UI thread.
        val request = shadowOf(rule.activity).lastRequestedPermission
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        waitFor("Camera and microphone permission are needed to share.")
        assertFalse(annOnServer().sharing)
        // Null means the app never asked for the service to start.
        assertNull(app.nextStartedService)
    }

    @Test
    fun pollStartsServiceAgainButJoinsOnce() {
        // Sharing is already on at the server before login, so the home screen must start the
        // service with no button press.
        runBlocking { ann.setSharing(true) }
        grant()
        logIn("ann")
        val service = runStartedService()
        val rooms = LiveKit.rooms.size
        // Moving the Compose clock 10 seconds on lets the home screen poll and ask for another
        // start; giving that start to the same instance with startId 2 must not create a second
        // Room.
        rule.mainClock.advanceTimeBy(10_000)
        rule.waitUntil(10_000) { app.peekNextStartedService() != null }
        service.startCommand(0, 2)
        assertEquals(rooms, LiveKit.rooms.size)
    }

    @Test
    fun stopSharingLeavesRoom() {
        val service = startSharing()
        val room = LiveKit.rooms.last()
        click("STOP SHARING")
        waitFor("SHARING IS OFF")
        assertFalse(annOnServer().sharing)
        assertEquals(ShareService::class.java.name, app.nextStoppedService.component?.className)
        // onDestroy disconnects the room, which must turn off the camera and mic.
        service.destroy()
        assertFalse(room.connected || room.localParticipant.cameraOn || room.localParticipant.micOn)
    }

    @Test
    fun logOutWhileSharingStopsService() {
        startSharing()
        click("LOG OUT")
        waitFor("LOG IN")
        assertFalse(annOnServer().sharing)
        assertEquals(ShareService::class.java.name, app.nextStoppedService.component?.className)
    }

    @Test
    fun viewPartnerWhoShares() {
        runBlocking {
            // Both steps are needed: the server gives a viewer token only if bob shares with ann
            // and his sharing flag is on.
            bob.accept(ann.invite())
            bob.shareWith(ann.userId!!, true)
            bob.setSharing(true)
        }
        logIn("ann")
        click("VIEW")
        waitFor("// BOB")
        val room = LiveKit.rooms.last()
        rule.waitUntil(10_000) { room.connected }
        assertEquals(bob.userId, server.roomTokens[room.token])
        // The events flow replays one event, the TrackSubscribed from connect.
        val video = (room.events.replayCache.single() as RoomEvent.TrackSubscribed).track as VideoTrack
        // A renderer attached to the window shows the AndroidView placed it on screen.
        rule.waitUntil(10_000) { video.renderers.any { it.isAttachedToWindow } }
        click("BACK")
        waitFor("You viewed bob")
        assertFalse(room.connected)
        // The server logged ann as the viewer in bob's view log.
        assertEquals(ann.userId, runBlocking { bob.viewLog() }.getJSONObject(0).getString("viewer"))
    }

    @Test
    fun viewRefusedShowsError() {
        runBlocking {
            bob.accept(ann.invite())
            // bob's sharing flag stays off, so the server refuses the viewer token with 403 and
            // the message awaited below.
            bob.shareWith(ann.userId!!, true)
        }
        logIn("ann")
        click("VIEW")
        waitFor("bob is not sharing with you.")
        // The room was created, but connect never ran.
        assertFalse(LiveKit.rooms.last().connected)
    }
}
