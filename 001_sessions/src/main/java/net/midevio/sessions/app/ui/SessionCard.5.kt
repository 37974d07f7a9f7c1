package net.midevio.sessions.app.ui

import android.view.HapticFeedbackConstants
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import kotlin.Pair
import net.midevio.kit.ui.r4
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.CloseStage
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.DictatePhase
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.SessionRules

// Bottom row of a session card: chat/dictate or terminal cell, optional login and
// rate-limit cells, then mosh and close, separated by thin dividers.
@Composable
private fun ActionBar(
    vm: SessionsViewModel,
    s: SessionEntry,
    closeStage: CloseStage?,
    dictation: Pair<String, DictatePhase>?,
    onDictate: (String) -> Unit,
) {
    val divider = Seq1.display(0.08f)
    // The Row's height is IntrinsicSize.Min so that each Div's fillMaxHeight stretches to the
    // tallest cell instead of taking all available height.
    Row(
        Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .border(1.dp, divider, r4),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Sessions matching isClaudeN get chat and dictate cells, and all others get a terminal
        // cell.
        val human = SessionRules.isClaudeN(s.name)
        if (human) ChatHoldCell(vm, s) else Cell(Ic.terminal, "TERM", Seq1.teal(0.6f)) { vm.openTerminal(s.name) }
        if (human) {
            Div(divider)
            DictateCell(s, dictation, onDictate)
        }
        AnimatedVisibility(
            visible = s.loginUrl != null,
            enter = expandHorizontally() + fadeIn(),
            exit = shrinkHorizontally() + fadeOut(),
        ) {
            // The divider sits inside AnimatedVisibility, so it enters and leaves with its cell
            // and never leaves two dividers side by side.
            Div(divider)
            // The view and URI handler are captured here because the click lambda is not a
            // composable and cannot read composition locals.
            val lv = LocalView.current
            val uriHandler = LocalUriHandler.current
            Cell(Ic.key, "LOGIN", Seq1.teal(0.85f)) {
                // loginUrl is read again at click time because a tap during the exit animation may
                // find it null, and then nothing opens.
                lv.performHapticFeedback(HapticFeedbackConstants.CONFIRM); s.loginUrl?.let { uriHandler.openUri(it) }
            }
        }
        AnimatedVisibility(
            visible = s.rateLimited,
            enter = expandHorizontally() + fadeIn(),
            exit = shrinkHorizontally() + fadeOut(),
        ) {
            Div(divider)
            val lv = LocalView.current
            Cell(Ic.clock, "LIMIT", Seq1.ERR) { lv.performHapticFeedback(HapticFeedbackConstants.CONFIRM); vm.openRateLimit() }
        }
        Div(divider)
        MoshCell(vm, s)
        Div(divider)
        CloseCell(vm, s, closeStage)
    }
}

@Composable
private fun Div(c: Color) =
    Box(Modifier.width(1.dp).fillMaxHeight().background(c))
