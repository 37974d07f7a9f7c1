package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono

/**
 * Chat-thread list item with a dimmed "Thinking…" placeholder.
 */
@Composable
private fun ThinkingItem(scope: LazyItemScope) {
    // The tag "chat-thread-thinking" is how Compose UI tests find this placeholder, so renaming it
    // changes what those lookups match.
    Text(
        text = "Thinking…",
        color = Seq1.display(0.5f),
        style = mono(11),
        modifier = Modifier
            .padding(8.dp)
            .testTag("chat-thread-thinking"),
    )
}
