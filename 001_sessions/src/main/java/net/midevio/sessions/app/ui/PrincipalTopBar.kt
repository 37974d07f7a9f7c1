/*
 * Draws a screen header with a back icon, a people glyph, a title and an optional trailing slot,
 * then a hairline divider under it. It also maps status keys to labels and colours, and supplies
 * helpers for reading JSON fields. The header pads itself below the status bar, and the title
 * takes whatever width the icons and trailing content leave. s turns a missing or null key into an
 * empty string.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono

/**
 * closeLabel is the back icon's accessibility text and closeTag lets tests find it; trailing
 * defaults to nothing, so the row ends at the title.
 */
@Composable
fun PTopBar(
  title: String,
  closeLabel: String,
  closeTag: String,
  onClose: () -> Unit,
  trailing: @Composable () -> Unit = {},
) {
  Row(
    Modifier
      .statusBarsPadding()
      .fillMaxWidth()
      .padding(start = 12.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Size comes before padding, so the touch target is 32dp and the glyph is drawn in the 32 −
    // 2×8 = 16dp inner area, matching the people icon.
    Icon(
      Ic.left,
      contentDescription = closeLabel,
      modifier = Modifier
        .size(32.dp)
        .clickable { onClose() }
        .padding(8.dp)
        .testTag(closeTag),
      tint = Seq1.display(0.40f),
    )
    Icon(Ic.people, null, modifier = Modifier.size(16.dp), tint = Seq1.teal)
    Spacer(androidx.compose.ui.Modifier.width(8.dp))
    // weight(1f) lets the title fill the remaining width, which pushes the trailing content to the
    // row's end.
    Text(
      title,
      Modifier.weight(1f),
      color = Seq1.display(0.70f),
      style = mono(12, tracking = Track.widest),
    )
    trailing()
  }
  // The divider is emitted as a sibling after the Row, not wrapped in a Column with it, so the
  // caller's layout decides whether it lands below the header.
  Box(Modifier.fillMaxWidth().height(1.dp).background(Seq1.display(0.10f)))
}

// Maps a status key to its display label and colour; unknown keys are shown upper-cased.
fun statusLine(status: String): Pair<String, Color> = when (status) {
  "awaiting_agreement" -> "◐ WAITING FOR YOUR SIGNATURE" to Seq1.amber300
  "not_yet_valid" -> "○ NOT YET VALID" to Seq1.display(0.50f)
  "expired" -> "✕ EXPIRED" to Seq1.display(0.50f)
  "live" -> "● LIVE" to Seq1.teal
  "revoked" -> "✕ REVOKED" to Seq1.red400
  "dormant" -> "○ DORMANT" to Seq1.amber300
  else -> status.uppercase() to Seq1.display(0.50f)
}

/**
 * A JSON null gives null from contentOrNull and so "", as does a missing key; a nested object or
 * array under k makes jsonPrimitive throw.
 */
fun JsonObject.s(k: String): String =
  this[k]?.jsonPrimitive?.contentOrNull ?: ""

/** Function forms of [s], [list] and [objs], as the people screen and the principal root call them. */
@JvmName("sOf") // same JVM signature as the extension above
fun s(o: JsonObject, k: String): String = o.s(k)
/**
 * Delegates to the receiver-form list and objs, so both behave exactly as those calls do.
 */
fun list(o: JsonObject, k: String): List<String> = o.list(k)
fun objs(o: JsonObject, k: String): List<JsonObject> = o.objs(k)
