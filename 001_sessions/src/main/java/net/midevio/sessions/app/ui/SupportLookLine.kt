/*
 * Builds display text for a JSON record of a read-only look, plus decoration for a hinted text
 * field. lookLine joins a formatted start time, a look kind and an optional acted note with " · ".
 * fieldContent shows the hint until the value is non-empty, and fieldHintDescription reuses the
 * same hint as the accessible name.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono

fun lookLine(l: JsonObject): String {
    // A missing, null or non-numeric started_at falls back to 0 rather than failing.
    val at = l["started_at"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L
    // The value is read as epoch seconds and shown in the device's zone, so 0 prints as "1 Jan
    // 1970 00:00" under UTC.
    val whenText = Instant.ofEpochSecond(at).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("d MMM yyyy HH:mm"))
    val kind = if (l.s("mode") == "support") "looked at your space (read-only)" else "looked at your account (read-only)"
    // Only the exact string "true" adds the suffix, so the reason is appended only in that case.
    val acted = if (l.s("acted") == "true") " · acted as you: " + l.s("act_reason") else ""
    return "$whenText · $kind$acted"
}

/** The field's decoration: the hint as a placeholder while the value is empty, then the
 * inner text field, in a box at least 44dp tall. */
@Composable
private fun fieldContent(value: String, hint: String, inner: @Composable () -> Unit) {
    Box(
        Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder is drawn first, so inner() is laid over it in the same box.
        if (value.isEmpty()) Text(hint, color = Seq1.display(0.25f), style = mono(13))
        inner()
    }
}

/** The hint doubles as the field's accessible name. */
private fun fieldHintDescription(hint: String): SemanticsPropertyReceiver.() -> Unit =
    { contentDescription = hint }
