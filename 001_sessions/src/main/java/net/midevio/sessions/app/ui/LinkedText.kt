/*
 * Renders note text with tappable URLs, plus two card-style controls for a shared link. LinkedText
 * splits the text with Linkify.split into (segment, isLink) pairs and builds an annotated string
 * in which only the URL segments carry link annotations. PreviewButton and LinkActions take a
 * PreviewTarget and turn its url and label into clickable surfaces. Every tap goes through
 * Platform.host, either to openUrl or to copyToClipboard with the url, and each handler is held by
 * remember keyed on its segment or target.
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.Platform
import net.midevio.sessions.core.LinkPreview

/**
 * A [Text] that renders URLs with a tappable link style. Tap opens the URL through the
 * platform host.
 */
@Composable
fun LinkedText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    // Linkify.split yields pairs of segment text and a flag that is true when the segment is a
    // URL; the segments are used in the order returned.
    val segments = Linkify.split(text)
    // When no segment is a link, the plain String overload of Text is used and no annotated string
    // is built, so text such as "see you at 5" renders as ordinary Text.
    if (segments.none { it.second }) {
        Text(text, modifier = modifier, style = style, color = color, maxLines = maxLines, overflow = overflow)
        return
    }
    val linkStyle =
        SpanStyle(
            color = Seq1.teal,
            textDecoration = TextDecoration.Underline,
        )
    val annotated =
        buildAnnotatedString {
            segments.forEach { (segment, isLink) ->
                if (isLink) {
                    // The custom listener handles the tap, so it calls Platform.host.openUrl with
                    // the segment string; remember keyed on the segment keeps one listener per URL
                    // across recompositions.
                    val linkListener = remember(segment) { LinkInteractionListener { Platform.host.openUrl(segment) } }
                    withLink(
                        LinkAnnotation.Url(
                            url = segment,
                            styles = TextLinkStyles(linkStyle),
                            linkInteractionListener = linkListener,
                        ),
                    ) {
                        append(segment)
                    }
                } else {
                    append(segment)
                }
            }
        }
    // style and color apply to the whole text, while the link span's teal color and underline take
    // over only within the link ranges.
    Text(annotated, modifier = modifier, style = style, color = color, maxLines = maxLines, overflow = overflow)
}

/** Tap-to-preview affordance styled as a button. */
@Composable
fun PreviewButton(target: PreviewTarget) {
    // Keyed on target, the same click lambda is reused until a different target is passed.
    val tap = remember(target) { { Platform.host.openUrl(target.url) } }
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .background(Seq1.teal(0.14f), RoundedCornerShape(10.dp))
                .border(1.dp, Seq1.teal(0.6f), RoundedCornerShape(10.dp))
                .clickable(onClickLabel = "Open preview", role = Role.Button, onClick = tap)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column the row's leftover width, so the arrow keeps its
        // natural size at the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "OPEN PREVIEW",
                style = mono(size = 8, tracking = Track.x2),
                color = Seq1.teal,
            )
            Text(
                target.label,
                style = mono(size = 12, weight = FontWeight.Bold),
                color = Seq1.display(0.95f),
                maxLines = 2,
            )
            // This line shows only the host that LinkPreview.hostOf derives from the url, limited
            // to one line.
            Text(
                LinkPreview.hostOf(target.url),
                style = mono(size = 9),
                color = Seq1.display(0.4f),
                maxLines = 1,
            )
        }
        // The arrow is decoration; taps on it are handled by the clickable row around it.
        Text("↗", style = mono(size = 18, weight = FontWeight.Bold), color = Seq1.teal)
    }
}

/** Split actions for a shared URL — open it externally, or copy the full link. */
@Composable
fun LinkActions(target: PreviewTarget) {
    // The copy box takes its content width, and the open column, weighted 1f, fills the rest of
    // the row with 8dp between the two.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both actions act on target.url; the label is only displayed.
        val open = remember(target) { { Platform.host.openUrl(target.url) } }
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .background(Seq1.teal(0.14f), RoundedCornerShape(10.dp))
                    .border(1.dp, Seq1.teal(0.6f), RoundedCornerShape(10.dp))
                    .clickable(onClickLabel = "Open link", role = Role.Button, onClick = open)
                    .padding(horizontal = 12.dp, vertical = 6.dp)
                    .testTag("note-link-open"),
            verticalArrangement = Arrangement.Center,
        ) {
            Text("OPEN", style = mono(size = 8, tracking = Track.x2), color = Seq1.teal)
            Text(
                target.label,
                style = mono(size = 11, weight = FontWeight.Bold),
                color = Seq1.display(0.95f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The full url is copied, so the clipboard gets the whole link even when the label shown
        // above is cut off with an ellipsis.
        val copy = remember(target) { { Platform.host.copyToClipboard(target.url) } }
        Box(
            modifier =
                Modifier
                    .heightIn(min = 44.dp)
                    .border(1.dp, Seq1.display(0.2f), RoundedCornerShape(10.dp))
                    .clickable(onClickLabel = "Copy link", role = Role.Button, onClick = copy)
                    .padding(horizontal = 12.dp)
                    .testTag("note-link-copy"),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "COPY LINK",
                style = mono(size = 9, weight = FontWeight.Bold, tracking = Track.widest),
                color = Seq1.display(0.7f),
                maxLines = 1,
            )
        }
    }
}

// Delegates to the platform testTag modifier; call sites resolve to the imported one.
private fun Modifier.testTag(tag: String): Modifier = testTag(tag)
