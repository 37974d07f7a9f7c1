package net.midevio.sessions.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1

/** Small clickable icon button. */
@Composable
private fun RowIcon(icon: ImageVector, desc: String, tint: Color, size: Int, onClick: () -> Unit) {
    // The 28dp box fixes the tap area whatever icon size is passed, so rows keep their spacing.
    Box(
        modifier = Modifier
            .size(28.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The box's 28dp bound caps this, so a size above 28 still draws at 28dp.
        Icon(icon, desc, tint = tint, modifier = Modifier.size(size.dp))
    }
}

/** Action indicator — shows working/done/error glyphs; clickable only when idle or in error. */
@Composable
private fun StateIcon(icon: ImageVector, desc: String, state: String, onClick: () -> Unit) {
    // Any state besides "idle" and "error" is not clickable, including unknown strings.
    val enabled = state == "idle" || state == "error"
    Box(
        modifier = Modifier
            .size(28.dp)
            .clickable(
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Every branch is 14dp, so switching state never shifts the row. An unknown state draws
        // like idle but ignores taps. "error" keeps the action icon in red so a tap retries.
        when (state) {
            "done" ->
                Icon(
                    Ic.check,
                    desc,
                    tint = Seq1.teal,
                    modifier = Modifier.size(14.dp),
                )
            "error" ->
                Icon(
                    icon,
                    desc,
                    tint = Seq1.red400,
                    modifier = Modifier.size(14.dp),
                )
            "working" ->
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    strokeWidth = 1.5.dp,
                    color = Seq1.display(0.4f),
                )
            else ->
                Icon(
                    icon,
                    desc,
                    tint = Seq1.display(0.4f),
                    modifier = Modifier.size(14.dp),
                )
        }
    }
}
