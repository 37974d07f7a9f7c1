package net.midevio.sessions.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import net.midevio.kit.ui.Seq1

// Collapsible audit history: when open, shows whether the audit chain is intact
// and the first 20 audit lines.
@Composable
private fun History(p: People) {
    // Plain remember, so history starts collapsed again after leaving composition or activity
    // recreation.
    var shown by remember { mutableStateOf(false) }
    RecoverLink(if (shown) "HIDE HISTORY" else "HISTORY ▸", "people-history") { shown = !shown }
    // While collapsed only the toggle link renders.
    if (!shown) return
    Text(
        if (p.auditIntact) "✓ ${p.auditEntries} changes recorded, none altered since."
        else "✕ The history has been altered: tell Claude.",
        style = net.midevio.kit.ui.mono(11),
        color = if (p.auditIntact) Seq1.display(0.6f) else Seq1.red400,
        modifier = Modifier.testTag("principals-audit-chain"),
    )
    // At most 20 entries are listed, in p.audit's order; a shorter or empty list shows what it
    // has.
    p.audit.take(20).forEach { a ->
        Text(
            "${a.who}: ${auditWords(a.action)}",
            style = net.midevio.kit.ui.mono(10),
            color = Seq1.display(0.45f),
        )
    }
}
