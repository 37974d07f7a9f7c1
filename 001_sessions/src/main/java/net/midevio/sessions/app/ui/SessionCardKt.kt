package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.SessionsViewModel

// Wake-all cell of the action bar, behind a divider; shows SENT after a successful wake.
@Composable
private fun AnimatedVisibilityScope.WakeAllRow(
    divider: Color,
    vm: SessionsViewModel,
) {
    Row(Modifier.fillMaxHeight()) {
        Div(divider)
        // Nothing resets this to false, so the cell shows SENT until the row leaves composition
        // and the remembered value is discarded.
        var sent by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        Cell(
            if (sent) Ic.Check else Ic.Zap,
            if (sent) "SENT" else "WAKE",
            Seq1.Amber400.copy(alpha = 0.7f),
            Modifier.width(72.dp),
            onClick = {
                vm.wakeAll { ok ->
                    if (ok) {
                        // A failed wake leaves the cell at WAKE. The state write runs in this
                        // composition's scope, so it is dropped if the row has left composition
                        // before the callback arrives.
                        scope.launch {
                            sent = true
                        }
                    }
                }
            },
        )
    }
}
