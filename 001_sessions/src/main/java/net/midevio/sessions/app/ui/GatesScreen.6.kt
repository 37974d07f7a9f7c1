/*
 * Shows a card previewing the exact contract text that will be sent for a GateContract, with the
 * body in a copyable mono block. Below the body it adds one of two things: a clickable button that
 * opens the attachment URL through Platform.host, or an amber notice when only the attachment name
 * is known. If neither is present, only the header and body appear.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.Platform
import net.midevio.sessions.core.GateContract

// ── creator · contract preview card ──────────

private val CardShape = RoundedCornerShape(14.dp)
/**
 * RowShape is for the attachment button's border; CardShape is passed to both background and
 * border so the tint and outline share the same corners.
 */
private val RowShape = RoundedCornerShape(8.dp)

@Composable
private fun ContractPreview(c: GateContract) {
    // Background and border come before padding, so the 12dp inset sits inside the tinted,
    // outlined area.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Seq1.display(0.04f), CardShape)
            .border(1.dp, Seq1.display(0.12f), CardShape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            "EXACTLY WHAT WILL BE SENT",
            color = Seq1.display(0.5f),
            style = mono(9, FontWeight.Bold, Track.widest),
        )
        // The full contract body, selectable so it can be copied.
        SelectionContainer {
            BodyText(
                SealText.contractBody(c),
                color = Seq1.display(0.92f),
                style = mono(11, lineHeight = 16.sp),
            )
        }
        // The button appears only when attachment_url is non-null and non-blank. A null or blank
        // URL falls through the elvis to the name check, so url "" with name "a.pdf" gives the
        // amber line.
        c.attachment_url?.takeIf { it.isNotBlank() }?.let { url ->
            Box(
                Modifier
                    .border(1.dp, Seq1.teal.copy(alpha = 0.6f), RowShape)
                    .clickable(
                        onClickLabel = "Open the attached file",
                        role = Role.Button,
                        onClick = { Platform.host.openUrl(url) },
                    )
                    .heightIn(min = 40.dp)
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A null name falls back to "PDF", so "report.pdf" reads "OPEN REPORT.PDF". The
                // label is one line with an ellipsis, which keeps a long name from growing the
                // button.
                Text(
                    "OPEN ${(c.attachment_name ?: "PDF").uppercase()}",
                    color = Seq1.teal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = mono(10, FontWeight.Bold, Track.widest),
                )
            }
        } ?: c.attachment_name?.takeIf { it.isNotBlank() }?.let {
            // This line is reached only without a usable URL, and only for a non-blank name.
            Text(
                "Attachment: $it (link unavailable, pull to refresh)",
                color = Seq1.amber300,
                style = mono(10),
            )
        }
    }
}
