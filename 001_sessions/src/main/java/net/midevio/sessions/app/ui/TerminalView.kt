package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.TerminalPalette

private val P = TerminalPalette.dark

/**
 * Line height is 1.3 times the 11sp size; TermGrid's 14.5sp is slightly taller.
 */
val Mono11 = TextStyle(
    color = Seq1.termText, fontSize = 11.sp, fontFamily = mono, lineHeight = 14.3.sp,
)
val TermGrid = TextStyle(
    color = Seq1.termText, fontSize = 11.sp, fontFamily = mono, lineHeight = 14.5.sp,
)
/**
 * 20sp is about 1.54 times the 13sp size, looser than both grid styles.
 */
val Prose13 = TextStyle(
    color = Seq1.termText, fontSize = 13.sp, fontFamily = mono, lineHeight = 20.sp,
)

private val BULLETS = listOf("\u2022", "\u25e6", "\u2013", "\u25b8")

private const val CELL_EM = 0.6f

private const val GUTTER = "\u23bf\u25cf\u276f\u273b\u2736\u2722\u2733\u2502\u2022\u00b7*+-\u203a\u25b8\u23fa"

private val TermInputPalette = InputPalette(
    Seq1.termText,
    Seq1.lilac,
    Seq1.termText.copy(alpha = 0.15f),
    Seq1.termText.copy(alpha = 0.3f),
    Seq1.termText.copy(alpha = 0.5f),
)

/**
 * Compose's Color(Long) reads 0xAARRGGBB, so opaque literals above Int.MAX_VALUE fit without a
 * toInt() conversion.
 */
private fun c(v: Long): Color = Color(v)

@Composable
fun TerminalView(
    vm: SessionsViewModel,
    session: String,
    fullscreen: Boolean,
    onBack: () -> Unit,
    // Defaults keep the standalone form.
    showHeader: Boolean = true,
    onFullscreen: (() -> Unit)? = null,
    headerExtra: (@Composable () -> Unit)? = null,
) {
    // Sticky-recent: resolve the pane's entry, but fall back to the
    // last-good entry when a frame momentarily lacks the session.
    val frame by vm.state.collectAsStateWithLifecycle()
    val entry = stickyEntry(session, frame)
    // Null until an entry has been seen; the key then rests on session alone, and the body re-keys
    // once an instance appears.
    val inst = entry?.instanceId
    // Re-key the body per session and instance so its state doesn't carry over.
    key(session, inst) {
        TerminalBody(vm, session, inst, fullscreen, onBack, showHeader, onFullscreen, headerExtra)
    }
}
