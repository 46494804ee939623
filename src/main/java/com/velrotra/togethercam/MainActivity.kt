/*
 * Builds the Compose UI for an app where paired users share camera and microphone with each other.
 * App picks the login, viewer or home screen from two pieces of remembered state. The login screen
 * points Api at a server and authenticates. The home screen polls the server every ten seconds to
 * rebuild the partner list and view history, and starts ShareService whenever the profile says
 * sharing is on and permissions are granted. Home-screen actions all go through one helper that
 * clears the error, runs the call, shows any failure and then refreshes. The rest is the palette
 * and a small set of styled widgets drawn over a faint grid, which every screen is built from.
 */
package com.velrotra.togethercam

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// ── Palette.

/** App palette and font. */
val Bg = Color(0xFF07070D)
val Panel = Color(0xFF0F0F1A)
val Line = Color(0xFF23233A)
val TextC = Color(0xFFD8F7FF)
@get:JvmName("getDim")
val Dim = Color(0xFF7D8AA8)
val Cyan = Color(0xFF00F0FF)
@get:JvmName("getPink")
val Pink = Color(0xFFFF2A6D)
val Yellow = Color(0xFFF5E400)
/**
 * Every text element here uses this monospace family, matching the terminal styling of the widgets
 * below.
 */
val Mono = FontFamily.Monospace

/** A panel cut on opposite corners. */
private val Cut = CutCornerShape(
    topEnd = 14.dp, bottomStart = 14.dp,
)

/** The activity Android starts: one Api for the app, drawn edge to edge. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val api = Api(this)
        setContent { App(api) }
    }
}

/**
 * Chooses the screen in a fixed order: login wins over everything, then an open viewer, then home.
 */
@Composable
fun App(api: Api) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Seeded from whether api already holds a token, so a kept token skips the login screen on
    // start.
    val loggedInState = remember { mutableStateOf(api.token != null) }
    var loggedIn by loggedInState
    var viewing by remember { mutableStateOf<Partner?>(null) }

    // Keyed on scope, api and ctx so HomeScreen receives the same lambda across recompositions;
    // loggedIn flips to false only after appLogout returns, so the login screen appears once
    // the call is done.
    val logout: () -> Unit = remember(scope, api, ctx) {
        {
            scope.launch {
                appLogout(ctx, api, loggedInState)
                loggedIn = false
            }
        }
    }

    // The background and grid are drawn before safeDrawingPadding, so they fill the whole window
    // behind system bars while only the content is inset.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Bg)
            .grid()
            .safeDrawingPadding(),
    ) {
        // Copied into a local val because a delegated state property can't be smart-cast to
        // non-null for the ViewerScreen call.
        val watching = viewing
        when {
            !loggedIn -> LoginScreen(api) { loggedIn = true }
            watching != null -> ViewerScreen(api, watching) { viewing = null }
            else -> HomeScreen(api, onView = { viewing = it }, onLogout = logout)
        }
    }
}

@Composable
fun LoginScreen(api: Api, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    var signup by remember { mutableStateOf(false) }
    // Starts from the server already on api, so the field shows the last server used.
    var server by remember { mutableStateOf(api.server) }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    Screen {
        Title()
        CyberPanel {
            Heading(if (signup) "Create account" else "Sign in")
            ErrorText(error)
            CyberField(server, { server = it }, "Server", keyboard = KeyboardType.Uri)
            if (signup) {
                CyberField(name, { name = it }, "Name")
            }
            CyberField(email, { email = it }, "Email", keyboard = KeyboardType.Email)
            CyberField(password, { password = it }, "Password", password = true)
            // Disabled while busy so a second tap can't start a parallel request; onDone runs only
            // if signup or login returns without throwing, and busy is reset in finally whatever
            // the outcome.
            CyberButton(if (signup) "Sign up" else "Log in", enabled = !busy) {
                scope.launch {
                    busy = true
                    error = ""
                    try {
                        // Written to api before the request so the call goes to the typed server;
                        // it stays set even when the request fails. Name and email are trimmed,
                        // the password is sent as typed.
                        api.setServer(server.trim())
                        if (signup) {
                            api.signup(name.trim(), email.trim(), password)
                        } else {
                            api.login(email.trim(), password)
                        }
                        onDone()
                    } catch (e: Exception) {
                        error = e.message ?: "Can't reach the server."
                    } finally {
                        busy = false
                    }
                }
            }
            // Only flips the mode: the name field appears for signup, and values already typed
            // survive the switch.
            CyberButton(if (signup) "I have an account" else "Create an account", color = Dim) {
                signup = !signup
            }
        }
    }
}

@Composable
fun HomeScreen(api: Api, onView: (Partner) -> Unit, onLogout: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the first refresh succeeds, which keeps the screen on "Loading…".
    val meState = remember { mutableStateOf<JSONObject?>(null) }
    val me by meState
    val partnersState = remember { mutableStateOf(emptyList<Partner>()) }
    val partners by partnersState
    val logState = remember { mutableStateOf(emptyList<String>()) }
    val log by logState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val acceptCode = remember { mutableStateOf("") }
    var confirmUnpair by remember { mutableStateOf<Partner?>(null) }

    /** Runs [block] with the error cleared, reports its failure, then refreshes. */
    fun act(block: suspend () -> Unit): Job =
        homeScreenAct(scope, errorState, api, ctx, onLogout, partnersState, meState, logState, block)

    // The granted-results map is ignored and both permissions are checked again; only when both
    // are held is sharing turned on on the server and the service started.
    val askPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (hasPermissions(ctx)) {
            act(startSharingAction(api, ctx))
        } else {
            error = "Camera and microphone permission are needed to share."
        }
    }

    // Poll the server every ten seconds while the screen is shown.
    LaunchedEffect(Unit) {
        while (true) {
            refresh(api, ctx, onLogout, errorState, partnersState, meState, logState)
            delay(10_000)
        }
    }

    Screen {
        Title()
        ErrorText(error)
        val m = me
        if (m == null) {
            Text("Loading\u2026", color = Dim, fontFamily = Mono)
        } else {
            // Read from the server profile rather than local state, so the panel changes only
            // after a refresh.
            val sharing = m.optBoolean("sharing")
            // Lists the partners this user shares with, joined by ", "; for partners named A and B
            // it gives "A, B", and for none the empty string asks the user to pick someone.
            val picked = partners.filter { it.iShare }.joinToString { it.name }
            CyberPanel {
                HomeScreenSharingContent(
                    sharing, picked, scope, api, ctx, onLogout, askPermissions,
                    errorState, partnersState, meState, logState,
                )
            }
            CyberPanel {
                Heading("Partners")
                if (partners.isEmpty()) {
                    Body("No partners yet.")
                }
                partners.forEach { p ->
                    Body(p.name)
                    StatusLight(p.theyShare, if (p.theyShare) "Sharing with you" else "Not sharing")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Disabled unless the partner currently shares with this user.
                        CyberButton("View", enabled = p.theyShare) { onView(p) }
                        CyberButton(if (p.iShare) "Hide me" else "Show me", color = Yellow) {
                            // Sends the opposite of iShare as known from the last refresh.
                            act { api.shareWith(p.id, !p.iShare) }
                        }
                        // Only opens the confirmation dialog below; nothing is sent until it is
                        // confirmed.
                        CyberButton("Unpair", color = Pink) { confirmUnpair = p }
                    }
                }
            }
            CyberPanel {
                HomeScreenPairing(
                    m, scope, api, ctx, onLogout,
                    errorState, partnersState, meState, logState, acceptCode,
                )
            }
            Heading("View history")
            if (log.isEmpty()) {
                Body("No views yet.")
            }
            log.forEach {
                Text("\u25b8 $it", color = Dim, fontSize = 13.sp, fontFamily = Mono)
            }
        }
        CyberButton("Log out", color = Dim, onClick = onLogout)
    }

    // Shown while a partner is pending; confirming clears it before launching the call so the
    // dialog closes at once.
    confirmUnpair?.let { p ->
        AlertDialog(
            onDismissRequest = { confirmUnpair = null },
            confirmButton = {
                CyberButton("Unpair", color = Pink) {
                    confirmUnpair = null
                    act(leavePartnerAction(api, p))
                }
            },
            dismissButton = {
                CyberButton("Cancel", color = Dim) { confirmUnpair = null }
            },
            title = {
                Text("Unpair from ${p.name}?", color = Pink, fontFamily = Mono)
            },
            text = {
                Body("You will stop seeing each other.")
            },
            containerColor = Panel,
        )
    }
}

/** Reloads the profile, partner list and view history; a 401 logs out. */
private suspend fun refresh(
    api: Api, ctx: Context, onLogout: () -> Unit,
    errorState: MutableState<String>,
    partnersState: MutableState<List<Partner>>,
    meState: MutableState<JSONObject?>,
    logState: MutableState<List<String>>,
) {
    var error by errorState
    var partners by partnersState
    var me by meState
    var log by logState
    try {
        val m = api.me()
        val list = m.getJSONArray("partners")
        // Flags missing from a partner read as false through optBoolean, while a missing id or
        // name throws and lands in the generic catch, leaving the old list in place.
        partners = (0 until list.length()).map { i ->
            val p = list.getJSONObject(i)
            Partner(p.getString("id"), p.getString("name"), p.optBoolean("iShare"), p.optBoolean("theyShare"))
        }
        // Set only after the partner array parsed, so a malformed list leaves both profile and
        // partners unchanged.
        me = m
        // Maps partner id to name for labelling log rows; an id with no current partner falls
        // back to "former partner" wording. For example, a row whose viewer equals api.userId
        // and whose sharer is no longer paired reads "You viewed a former partner — " followed
        // by the formatted time.
        val names = partners.associate { it.id to it.name }
        val items = api.viewLog()
        log = (0 until items.length()).map { i ->
            val r = items.getJSONObject(i)
            val who = if (r.getString("viewer") == api.userId) {
                "You viewed " + (names[r.getString("sharer")] ?: "a former partner")
            } else {
                (names[r.getString("viewer")] ?: "A former partner") + " viewed you"
            }
            "$who \u2014 ${formatTime(r.getString("created"))}"
        }
        // Checked on every poll, so sharing resumes after the app restarts; ShareService.start
        // is therefore called every ten seconds while both conditions hold.
        if (m.optBoolean("sharing") && hasPermissions(ctx)) {
            ShareService.start(ctx)
        }
    } catch (e: ApiError) {
        // ApiError is caught before Exception so a 401 reaches onLogout and returns to login;
        // other API errors show their message, or nothing if it is null.
        if (e.code == 401) {
            onLogout()
        } else {
            error = e.message ?: ""
        }
    } catch (e: Exception) {
        error = e.message ?: "Can't reach the server."
    }
}

/** Runs [block] with the error cleared, reports its failure, then refreshes. */
internal fun homeScreenAct(
    scope: CoroutineScope,
    errorState: MutableState<String>,
    api: Api, ctx: Context, onLogout: () -> Unit,
    partnersState: MutableState<List<Partner>>,
    meState: MutableState<JSONObject?>,
    logState: MutableState<List<String>>,
    block: suspend () -> Unit,
): Job = scope.launch {
    var error by errorState
    error = ""
    try {
        block()
    } catch (e: Exception) {
        error = e.message ?: "Something went wrong."
    }
    refresh(api, ctx, onLogout, errorState, partnersState, meState, logState)
}

/**
 * Sharing needs both camera and microphone; one missing permission gives false.
 */
private fun hasPermissions(ctx: Context): Boolean =
    listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).all {
        ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
    }

/** Formats a server timestamp in the local zone, or returns it unchanged if it can't be parsed. */
private fun formatTime(pb: String): String = runCatching {
    // A space between date and time is turned into the T that Instant.parse expects; the text must
    // still carry an offset such as Z, or parsing fails and the raw string is returned.
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
        .withZone(ZoneId.systemDefault())
        .format(Instant.parse(pb.replace(' ', 'T')))
}.getOrDefault(pb)

/** The faint cyber grid painted behind the content. */
fun Modifier.grid(): Modifier = drawBehind {
    // Lines sit at 0, step, 2×step and so on, strictly below the width or height; at density 2.625
    // the step is 84 px, so a 100 px wide area gets vertical lines at 0 and 84.
    val step = 32.dp.toPx()
    val line = Cyan.copy(alpha = 0.06f)
    var x = 0f
    while (x < size.width) {
        drawLine(line, Offset(x, 0f), Offset(x, size.height))
        x += step
    }
    var y = 0f
    while (y < size.height) {
        drawLine(line, Offset(0f, y), Offset(size.width, y))
        y += step
    }
}

// ── Screen shell + type ────────────────────────────────────────────────────────

/** Vertically scrolling column used by every screen, with standard padding + spacing. */
@Composable
fun Screen(content: @Composable ColumnScope.() -> Unit) {
    // Scrolling is applied before padding, so the padding scrolls along with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(androidx.compose.foundation.rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

/** The glowing wordmark. */
@Composable
fun Title() {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            buildAnnotatedString {
                append("TOGETHER")
                // Only the slashes are pink; the surrounding text takes the Cyan colour given
                // below.
                withStyle(SpanStyle(color = Pink)) { append("//") }
                append("CAM")
            },
            color = Cyan,
            fontSize = 32.sp,
            fontFamily = Mono,
            fontWeight = FontWeight.Bold,
            letterSpacing = 3.sp,
            style = TextStyle(shadow = Shadow(color = Cyan.copy(alpha = 0.7f), blurRadius = 18f)),
        )
    }
}

/** A yellow uppercase section heading with a pink // tag. */
@Composable
fun Heading(text: String) {
    Text(
        buildAnnotatedString {
            withStyle(SpanStyle(color = Pink)) { append("// ") }
            append(text.uppercase())
        },
        color = Yellow,
        fontSize = 13.sp,
        fontFamily = Mono,
        fontWeight = FontWeight.Bold,
        letterSpacing = 4.sp,
    )
}

/** Body copy in the terminal text colour. */
@Composable
fun Body(text: String) {
    Text(text, color = TextC, fontSize = 14.sp, fontFamily = Mono)
}

/** A pink error line, shown only when there is something to say. */
@Composable
fun ErrorText(text: String) {
    // Blank or whitespace-only text renders nothing, so a cleared error takes no space.
    if (text.isNotBlank()) {
        Text("[!] $text", color = Pink, fontSize = 14.sp, fontFamily = Mono)
    }
}

// ── Hud widgets ────────────────────────────────────────────────────────────────

/**
 * The card that wraps each section of a screen: panel colour, cut corners, crisp border
 * and a cyan accent stripe down the leading edge.
 */
@Composable
fun CyberPanel(content: @Composable ColumnScope.() -> Unit) {
    // The accent bar is drawn before padding, so it spans the panel's full height at its left edge
    // beneath the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Panel, Cut)
            .border(1.dp, Line, Cut)
            .drawBehind {
                // Cyan accent bar on the left edge.
                drawRect(Cyan, size = androidx.compose.ui.geometry.Size(3.dp.toPx(), size.height))
            }
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

/** A status row: a square dot plus a label, cyan when [on], dim when not. */
@Composable
fun StatusLight(on: Boolean, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(10.dp)
                .background(if (on) Cyan else Dim),
        )
        Spacer(Modifier.size(8.dp))
        Text(
            label.uppercase(),
            color = if (on) Cyan else Dim,
            fontSize = 12.sp,
            fontFamily = Mono,
            letterSpacing = 2.sp,
        )
    }
}

/** An outlined button in the requested hue, with cut corners. */
@JvmName("CyberButton")
@Composable
fun CyberButton(
    text: String,
    color: Color = Cyan,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Disabled buttons swap the border to Line and the text to Dim, whatever colour was requested.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = CutCornerShape(topEnd = 10.dp, bottomStart = 10.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = color,
            disabledContentColor = Dim,
        ),
        border = androidx.compose.foundation.BorderStroke(1.dp, if (enabled) color else Line),
    ) {
        Text(
            text.uppercase(),
            fontFamily = Mono,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 2.sp,
        )
    }
}

/** The keyboard types that LoginColumnContent.java hands to CyberField, under names Java can call. */
@get:JvmName("getEmailKeyboard")
val EmailKeyboard = KeyboardType.Email
@get:JvmName("getUriKeyboard")
val UriKeyboard = KeyboardType.Uri

/** An outlined text field in the app palette, with a cut-corner box and mono font. */
@JvmName("CyberField")
@Composable
fun CyberField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    password: Boolean = false,
    keyboard: KeyboardType = KeyboardType.Text,
) {
    // Password fields mask the text and force the password keyboard, ignoring the keyboard
    // argument.
    val transformation = if (password) PasswordVisualTransformation() else VisualTransformation.None
    val options = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboard)
    val style = TextStyle(color = TextC, fontFamily = Mono)
    val shape = CutCornerShape(topEnd = 8.dp)
    val colors = OutlinedTextFieldDefaults.colors(
        cursorColor = Cyan,
        focusedBorderColor = Cyan,
        unfocusedBorderColor = Line,
        focusedLabelColor = Cyan,
        unfocusedLabelColor = Dim,
    )
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = {
            Text(label.uppercase(), fontFamily = Mono, letterSpacing = 2.sp)
        },
        keyboardOptions = options,
        visualTransformation = transformation,
        singleLine = true,
        shape = shape,
        colors = colors,
        textStyle = style,
    )
}
