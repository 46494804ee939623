/*
 * Renders the pairing part of the home screen. One button requests an invite code. The current
 * code from m is shown when it has one. A field and a Pair button accept a partner's code. Both
 * buttons pass a suspend block to homeScreenAct along with the shared error, partners, me and
 * log state.
 */
package com.velrotra.togethercam

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun ColumnScope.HomeScreenPairing(
    m: JSONObject,
    scope: CoroutineScope,
    api: Api,
    ctx: Context,
    onLogout: () -> Unit,
    error: MutableState<String>,
    partners: MutableState<List<Partner>>,
    me: MutableState<JSONObject?>,
    log: MutableState<List<String>>,
    code: MutableState<String>,
) {
    Heading("Add a partner")
    Body("Share an invite code with them, or enter theirs.")
    // optString returns the text "null" for a JSON null value
    val existing = m.optString("code").let { if (it.isBlank() || it == "null") null else it }
    CyberButton("Get an invite code", onClick = { homeScreenAct(scope, error, api, ctx, onLogout, partners, me, log, createInviteCodeAction(api)) })
    if (existing != null) {
        Text(existing, color = Yellow, fontSize = 28.sp,
            fontFamily = Mono, letterSpacing = 8.sp,
            style = TextStyle(shadow = Shadow(Yellow.copy(alpha = 0.5f), blurRadius = 16f)))
    }
    // Input is turned into upper case as it is typed, so the stored code is always upper case.
    CyberField(code.value, { value -> code.value = value.uppercase() }, "Partner's code")
    // Pair stays disabled until six characters are present. Surrounding spaces count toward that
    // length and are trimmed only when the code is sent.
    CyberButton("Pair", onClick = {
        homeScreenAct(scope, error, api, ctx, onLogout, partners, me, log, suspend {
            api.accept(code.value.trim())
            // This runs only after accept returns, so a call that throws leaves the typed code in
            // place.
            code.value = ""
        })
    }, enabled = code.value.length >= 6, color = Pink)
}
