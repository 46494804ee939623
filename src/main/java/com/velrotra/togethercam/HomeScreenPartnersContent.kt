/*
 * Renders the partner list inside a column: a heading, a note when the list is empty, and for each
 * partner its name, a status light for whether they share with you, a share toggle and View and
 * Unpair buttons. Toggling the switch runs homeScreenShareWith through homeScreenAct on the given
 * scope, handing it the shared error, partners, me and log states. View hands the partner to onView.
 */
package com.velrotra.togethercam

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun ColumnScope.HomeScreenPartnersContent(
    partners: MutableState<List<Partner>>,
    scope: CoroutineScope,
    api: Api,
    context: Context,
    onLogout: () -> Unit,
    error: MutableState<String>,
    me: MutableState<JSONObject?>,
    log: MutableState<List<String>>,
    onView: (Partner) -> Unit,
    confirmUnpair: MutableState<Partner?>,
) {
    Heading("Partners")
    // An empty list still shows the heading; the loop below then draws nothing.
    if (partners.value.isEmpty()) Body("No partners yet. Add one below.")
    partners.value.forEach { p ->
        Text(p.name, color = Cyan, fontSize = 20.sp, fontFamily = Mono)
        StatusLight(p.theyShare, if (p.theyShare) "Sharing with you" else "Not sharing with you")
        Row(verticalAlignment = Alignment.CenterVertically) {
            // checked reads p.iShare directly, so the switch shows a new position only once
            // partners.value holds an updated Partner.
            Switch(
                checked = p.iShare,
                onCheckedChange = { on ->
                    // Updates whether this partner may see the camera
                    homeScreenAct(scope, error, api, context, onLogout, partners, me, log) { homeScreenShareWith(api, p, on) }
                },
                colors = SwitchDefaults.colors(checkedThumbColor = Bg, checkedTrackColor = Cyan),
            )
            Spacer(Modifier.size(10.dp))
            Text("SHARE MY CAMERA",
                color = if (p.iShare) Cyan else Dim,
                fontSize = 12.sp, fontFamily = Mono, letterSpacing = 2.sp)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // View gets p.theyShare, the same flag that drives the status light above, while
            // Unpair is built without it.
            CyberButton("View", Pink, p.theyShare, onClick = { onView(p) })
            // No api call here; it only stores the partner in confirmUnpair, so unpairing happens
            // wherever that state is read.
            CyberButton("Unpair", Dim, onClick = { confirmUnpair.value = p })
        }
    }
}
