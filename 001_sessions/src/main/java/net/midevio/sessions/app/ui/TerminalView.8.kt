package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.SessionsApi

@Composable
fun TermComposer(
    onTyping: () -> Unit,
    onSubmit: (String) -> Unit,
    session: String = "",
    showMic: Boolean = false,
    api: SessionsApi? = null,
) {
    var text by remember { mutableStateOf("") }
    // Attachments picked or dropped for this session are added to the draft.
    val onAttach = remember { { a: Attachment -> text = if (text.isBlank()) "$a" else "$text $a" } }
    val attach = rememberComposerAttach(api, Region.TERMINAL, session, onAttach)
    // Keyed on onSubmit so a new callback is picked up. The text itself is read when submit runs,
    // not captured here.
    val submit = remember(onSubmit) {
        {
            val t = text.trim()
            // Whitespace-only drafts are neither sent nor cleared. Only the trimmed text reaches
            // onSubmit, so "  ls -la " is sent as "ls -la".
            if (t.isNotEmpty()) {
                onSubmit(t)
                text = ""
            }
        }
    }
    // Voice drafts arriving for this session are appended to the text; restarted when the session changes.
    LaunchedEffect(session) {
        VoiceActions.drafts.collect { draft ->
            if (draft.session == session) {
                // A blank draft holds only whitespace, so it is replaced rather than joined.
                // Otherwise one space separates the old and new text.
                text = if (text.isBlank()) draft.text else "$text ${draft.text}"
            }
        }
    }
    // Full-width composer bar with a hairline divider on top.
    Column(
        modifier = Modifier.fillMaxWidth().background(Seq1.termComposer),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Seq1.termText.copy(alpha = 0.08f))
        )
        // onTyping fires on edits made in the field, not when voice drafts or attachments change
        // the text.
        InputField(
            session,
            text,
            { text = it; onTyping() },
            TermInputPalette,
            showMic,
            submit,
            Region.TERMINAL,
            attach,
        )
    }
}
