// Stand-in for the kit's sign-in and lock screens (net.midevio.kit.ui: SignInMethod, LoginScreen, LockScreen),
// written from their callers: app/AppHost.kt (val signIn: SignInMethod), desktop/DesktopHost.kt (signIn is the
// desktop's Nip46SignIn), app/ui/SignedOutScreen.kt (LoginScreen) and desktop/Main.kt (LockScreen over TouchIdLock).
package net.midevio.kit.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

/**
 * A way to sign in that [LoginScreen] drives and shows: a pairing [State.link] (shown as text and as a
 * QR code), progress and errors. The desktop's `Nip46SignIn` (net.midevio.kit.desktop) implements it;
 * the link is its `nostrconnect://…` URI.
 *
 * Contract for implementations:
 * - [state] starts idle: `State()` (no link, not waiting, no error).
 * - [start] begins a sign-in and returns at once (the work runs in a coroutine of the implementation).
 *   It publishes the link as soon as there is one, with `waiting = true` while it waits for the signer
 *   and the server, and `progress` as a short line about the current step. It does nothing while a
 *   sign-in is already waiting; after an error it starts over (clearing `error`).
 * - On success it hands the result to its owner (Nip46SignIn: `onSignedIn`) and goes back to idle;
 *   the app then leaves the login screen.
 * - On failure it sets `waiting = false` and `error` to a message for the user (the link may stay).
 * - [cancel] stops a waiting sign-in and goes back to idle; it does nothing otherwise.
 */
interface SignInMethod {
    val state: StateFlow<State>

    fun start()

    fun cancel()

    /**
     * What the login screen shows. [link]: the pairing link, or null before there is one; [waiting]: a
     * sign-in is under way; [progress]: the current step ("WAITING FOR YOUR SIGNER", "SIGNING IN" …),
     * or null; [error]: why the last attempt failed, or null.
     */
    data class State(
        val link: String? = null,
        val waiting: Boolean = false,
        val progress: String? = null,
        val error: String? = null,
    )
}

/**
 * The signed-out screen: [productName], a SIGN IN action, then while [signIn] waits its pairing link as
 * text (tap to copy) and, when [showQr], as a QR code for a signer on a phone; its progress and errors,
 * with CANCEL and TRY AGAIN.
 */
@Composable
fun LoginScreen(productName: String, signIn: SignInMethod, showQr: Boolean) {
    val state by signIn.state.collectAsState()
    var copied by remember { mutableStateOf(false) }
    LaunchedEffect(copied) {
        if (copied) { delay(1500); copied = false }
    }
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 420.dp).testTag("kit-login"),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(productName.uppercase(), color = Seq1.display(0.55f), style = mono(11, tracking = Track.widest))
            Text("SIGN IN", color = Seq1.display, style = mono(22, FontWeight.Bold, Track.wide))
            val link = state.link
            if (link != null && (state.waiting || state.error != null)) {
                val copyLink = {
                    Kit.host.copyToClipboard(link)
                    copied = true
                }
                if (showQr) {
                    QrCode(link, Modifier.size(220.dp).testTag("kit-login-qr"))
                    Text(
                        "Scan with your signer app, or open the link on this computer.",
                        color = Seq1.display(0.7f), style = mono(11), textAlign = TextAlign.Center,
                    )
                }
                Text(
                    link,
                    Modifier
                        .clickable(onClickLabel = "Copy the sign-in link", role = Role.Button, onClick = copyLink)
                        .testTag("kit-login-link"),
                    color = Seq1.display(0.5f),
                    style = mono(10),
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    KitButton(if (copied) "COPIED" else "COPY LINK", Seq1.teal, "kit-login-copy", copyLink)
                    KitButton("OPEN", Seq1.teal, "kit-login-open") { Kit.host.openUrl(link) }
                }
            } else if (!state.waiting && state.error == null) {
                Text(
                    "Sign in with your Nostr signer (NIP-46): this computer shows a link and a code, your signer approves.",
                    color = Seq1.display(0.7f), style = mono(11), textAlign = TextAlign.Center,
                )
                KitButton("SIGN IN", Seq1.teal, "kit-login-start") { signIn.start() }
            }
            if (state.waiting) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Lamp(Seq1.teal, label = "waiting", pulsing = true)
                    Text(
                        state.progress ?: "WAITING FOR YOUR SIGNER\u2026",
                        color = Seq1.teal, style = mono(10, tracking = Track.widest),
                    )
                }
                KitButton("CANCEL", Seq1.display(0.6f), "kit-login-cancel") { signIn.cancel() }
            }
            state.error?.let { e ->
                Text(e, Modifier.testTag("kit-login-error"), color = Seq1.red400, style = mono(11), textAlign = TextAlign.Center)
                KitButton("TRY AGAIN", Seq1.amber400, "kit-login-retry") { signIn.start() }
            }
        }
    }
}

/**
 * The lock over a signed-in app: [productName], a lock, the [status] line (why it is locked, or what the
 * last unlock attempt said) and UNLOCK, which calls [onUnlock]. [secure]: unlocking asks the system
 * (Touch ID or the account password), and the screen says so.
 */
@Composable
fun LockScreen(productName: String, status: String, secure: Boolean, onUnlock: () -> Unit) {
    Box(Modifier.fillMaxSize().testTag("kit-lock"), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 420.dp).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(productName.uppercase(), color = Seq1.display(0.55f), style = mono(11, tracking = Track.widest))
            Icon(Icons.Filled.Lock, "Locked", Modifier.size(36.dp), tint = Seq1.amber400)
            if (status.isNotBlank()) {
                Text(status, color = Seq1.display(0.8f), style = mono(12), textAlign = TextAlign.Center)
            }
            if (secure) {
                Text(
                    "UNLOCKING ASKS FOR TOUCH ID OR YOUR PASSWORD",
                    color = Seq1.display(0.45f), style = mono(9, tracking = Track.widest), textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(4.dp))
            KitButton("UNLOCK", Seq1.teal, "kit-lock-unlock", onUnlock)
        }
    }
}

/** An outlined mono action, at least 44 dp tall. */
@Composable
private fun KitButton(text: String, colour: Color, tag: String, onClick: () -> Unit) {
    Box(
        Modifier
            .heightIn(min = 44.dp)
            .border(1.dp, colour.copy(alpha = colour.alpha * 0.6f), r4)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = colour, style = mono(11, FontWeight.Bold, Track.widest))
    }
}
