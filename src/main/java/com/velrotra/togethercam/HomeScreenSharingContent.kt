/*
 * Draws the camera sharing card: a heading, a status light, a caption chosen from the picked name
 * and the sharing flag, and one button. Stop runs homeScreenStopSharing through homeScreenAct with
 * the shared states, while Start only launches the permission request.
 */
package com.velrotra.togethercam

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The "Your camera" body card. Status light + caption text + either
 * Stop sharing or Start sharing. The Start tap launches the runtime
 * permissions prompt.
 */
@Composable
internal fun ColumnScope.HomeScreenSharingContent(
    sharing: Boolean, picked: String, scope: CoroutineScope, api: Api, ctx: Context,
    onLogout: () -> Unit,
    askPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    errorState: MutableState<String>,
    partnersState: MutableState<List<Partner>>,
    meState: MutableState<JSONObject?>,
    logState: MutableState<List<String>>,
) {
    Heading("Your camera")
    StatusLight(sharing, if (sharing) "Sharing is on" else "Sharing is off")
    // The empty-pick case is checked first, so with sharing true and picked "" the caption still
    // asks the user to pick someone.
    Body(when {
        picked.isEmpty() ->
            "Pick below who may view your camera and mic. Nobody is picked yet."
        sharing -> "$picked can view your camera and mic at any time. A notification shows while this is on."
        else -> "Turn on to let $picked view your camera and mic. You can turn it off any time."
    })
    if (sharing) {
        // remember keeps the same click lambda across recompositions until scope, api, ctx or
        // onLogout change.
        CyberButton("Stop sharing", Yellow, onClick = remember(scope, api, ctx, onLogout) {
            {
                homeScreenAct(
                    scope, errorState, api, ctx, onLogout,
                    partnersState, meState, logState,
                ) {
                    homeScreenStopSharing(api, ctx)
                }
            }
        })
    } else {
        // Requests camera, microphone and notification permission together; this button itself
        // changes no sharing state.
        CyberButton("Start sharing", Cyan, onClick = remember(askPermissions) {
            { askPermissions.launch(arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS,
            )) }
        })
    }
}
