/*
 * Splits a list of `Document`s into a fixed-order backup set and an alphabetical browse list, and
 * renders one document as a scrolling runbook. `DocumentPage` draws a header row that calls
 * `onBack`, then shows a loading note while the text is null and otherwise hands the text to
 * `Runbook`. `Runbook` caches `classify`'s line-by-line parse of a small markdown subset and picks
 * a text style for each `Kind`. `StatusBlock` shows a `RecoverStatus` through `statusLine`.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.recover.Disposability

/** `__backup__` documents are verbatim and shown in canonical order; regular pages are presented title A→Z. */
val RECOVER_BACKUP_ORDER: List<String> =
    listOf(
        Disposability.BACKUP_MANIFEST,
        Disposability.BACKUP_RUNBOOK,
        Disposability.BACKUP_ONBOARDING,
        Disposability.BACKUP_SCREENSHOTS,
        Disposability.BACKUP_IDENTITY,
        Disposability.BACKUP_DEFENSE,
    )

/**
 * Walks `RECOVER_BACKUP_ORDER` rather than the input, so the result always follows that order.
 * Each id takes the first document whose title equals it ignoring case, and ids with no match are
 * dropped. For example, if the input holds the runbook document before the manifest, the result is
 * manifest, then runbook. Null input gives an empty list.
 */
fun backupDocuments(documents: List<Document>?): List<Document> {
    val source = documents ?: return emptyList()
    return RECOVER_BACKUP_ORDER.mapNotNull { id -> source.firstOrNull { it.title.equals(id, ignoreCase = true) } }
}

/**
 * Drops titles that start with "__backup__", using a case-sensitive prefix test, then sorts by
 * lowercased title, so "beta", "Alpha" becomes "Alpha", "beta". `sortedBy` is stable, so titles
 * that are equal after lowercasing keep their input order. Null input gives an empty list.
 */
fun browseDocuments(documents: List<Document>?): List<Document> {
    val source = documents ?: return emptyList()
    return source.filterNot { it.title.startsWith("__backup__") }.sortedBy { it.title.lowercase() }
}

/**
 * A centred, dimmed monospace line, padded 24dp at the sides and 32dp at the top.
 */
@Composable
private fun Note(text: String) =
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 32.dp, end = 24.dp),
        style = mono(12),
        color = Seq1.display(0.45f),
        textAlign = TextAlign.Center,
    )

/** `internal` so the formatting is JVM-tested without Compose. */
internal fun statusLine(s: RecoverStatus): String = "SNAPSHOT ${s.snapshot} · LIVE ${s.fetched}"

/**
 * Merged semantics make accessibility services read the optional "SHOWING" line and the status
 * line as one node.
 */
@Composable
private fun StatusBlock(s: RecoverStatus) {
    Column(
        modifier = Modifier.fillMaxWidth().testTag("recover-status").semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The "SHOWING" line appears only when `shown` is non-null.
        s.shown?.let {
            Text(
                "SHOWING $it",
                color = Seq1.teal,
                style = mono(10, FontWeight.Bold, Track.wide),
            )
        }
        // Kept to one line, so a long snapshot or live value is ellipsized rather than wrapped.
        Text(
            statusLine(s),
            color = Seq1.display(0.45f),
            style = mono(10, letterSpacing = Track.wide),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The line categories `classify` assigns; `Runbook` maps each one to its own padding, font and
 * colour.
 */
internal enum class Kind { H1, H2, H3, TEXT, CODE }

/**
 * `text` holds the line with any heading marker removed, or the raw line for code and plain text.
 */
internal data class RunbookLine(val kind: Kind, val text: String)

@Composable
private fun Runbook(text: String, modifier: Modifier) {
    /**
     * Keyed on `text`, so the parse runs again only when the document text changes, not on every
     * recomposition.
     */
    val lines = remember(text) { classify(text) }
    LazyColumn(
        modifier = modifier.testTag("recover-runbook"),
        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 96.dp),
    ) {
        // One lazy item per classified line, so long documents compose only the rows in view.
        items(lines) { line ->
            when (line.kind) {
                Kind.H1 ->
                    Text(
                        line.text,
                        modifier = Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 6.dp),
                        style = mono(13, FontWeight.Bold, Track.wide),
                        color = Seq1.display,
                    )
                Kind.H2 ->
                    Text(
                        line.text,
                        modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 4.dp),
                        style =
                            MaterialTheme.typography.headlineSmall.copy(
                                fontFamily = InterFamily,
                                fontWeight = FontWeight.Medium,
                                fontSize = 17.sp,
                            ),
                        color = Seq1.labelPrimary,
                    )
                Kind.H3 ->
                    Text(
                        line.text,
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 2.dp),
                        style = mono(11, FontWeight.Bold, Track.wide),
                        color = Seq1.teal,
                    )
                // Code lines keep their leading indentation, because `classify` does not trim
                // lines inside a fence.
                Kind.CODE ->
                    Text(
                        line.text,
                        modifier =
                            Modifier.fillMaxWidth()
                                .background(Seq1.separator.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        style = mono(12),
                        color = Seq1.display,
                    )
                // An empty line is drawn as a single space so blank lines still take up one line
                // of height.
                Kind.TEXT ->
                    Text(
                        line.text.ifEmpty { " " },
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp),
                        color = Seq1.labelPrimary,
                    )
            }
        }
    }
}

/** `internal` so the markdown subset is JVM-tested without Compose. */
internal fun classify(text: String): List<RunbookLine> {
    // True between an opening and a closing fence line; each fence line flips it.
    var fence = false
    return buildList {
        for (raw in text.lines()) {
            // Leading whitespace is trimmed before the fence test, so indented fences also toggle.
            // The fence line itself is never added. A fence that is never closed turns every later
            // line into CODE.
            if (raw.trimStart().startsWith("```")) {
                fence = !fence
                continue
            }
            when {
                // Inside a fence, lines that look like headings or `<!--` are kept verbatim as
                // CODE.
                fence -> add(RunbookLine(Kind.CODE, raw))
                // Each marker needs its trailing space and must start at column zero, so "#tag",
                // "####" and "  # x" all become TEXT. For example, "## Steps" becomes H2 "Steps".
                raw.startsWith("### ") -> add(RunbookLine(Kind.H3, raw.removePrefix("### ")))
                raw.startsWith("## ") -> add(RunbookLine(Kind.H2, raw.removePrefix("## ")))
                raw.startsWith("# ") -> add(RunbookLine(Kind.H1, raw.removePrefix("# ")))
                // Only a line that itself starts with "<!--" is skipped, so the later lines of a
                // multi-line comment become TEXT.
                raw.startsWith("<!--") -> {} // editor hygiene, not content
                else -> add(RunbookLine(Kind.TEXT, raw))
            }
        }
    }
}

/** The runbook/manifest checks displayed under Backup, with tooltips for terse identifiers. */
internal fun backupCheckLabel(id: String): String = Disposability.checkLabel(id)

/**
 * Passes `id` straight to `Disposability.checkDescription` with no fallback of its own.
 */
internal fun backupCheckDescription(id: String): String = Disposability.checkDescription(id)

/** The focused document is shown as plain, unformatted runbook paper. */
@Composable
private fun DocumentPage(
    document: Document,
    text: String?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.background(Seq1.bg).testTag("document-viewer"),
    ) {
        // The whole header row is the back target, so a tap anywhere on it calls `onBack`.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { onBack() }.padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("‹", style = mono(18), color = Seq1.display.copy(alpha = 0.85f))
            Text(
                document.title.uppercase(),
                style = mono(11, weight = FontWeight.Bold, letterSpacing = Track.wide),
                color = Seq1.display.copy(alpha = 0.85f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A 1dp full-width rule that separates the header from the body.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Seq1.separator))
        when {
            // Null means the text has not loaded yet. An empty string still goes to `Runbook` and
            // shows as one blank TEXT line.
            text == null ->
                Text("loading…", style = mono(12, weight = FontWeight.Bold), color = Seq1.display.copy(alpha = 0.45f))
            else -> Runbook(text, Modifier.padding(horizontal = 16.dp))
        }
    }
}
