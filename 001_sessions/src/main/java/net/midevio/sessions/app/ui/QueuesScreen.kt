package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.QueuePool
import net.midevio.sessions.core.QueuesOverview

val BoardGap = 12.dp
private val BoardPad = 16.dp
val BoardColumnMin = 300.dp
val BoardColumnMax = 560.dp

/** Background refresh cadence for the board. */
private const val REFRESH_INTERVAL_MILLIS = 15_000L

/** Entry point: fetches the overview, refreshes it every [REFRESH_INTERVAL_MILLIS], and
 *  hands the screen state to [QueuesContent]. */
@Composable
fun QueuesScreen(vm: SessionsViewModel, wide: Boolean, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val data = remember { mutableStateOf<QueuesOverview?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val hint = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf<String?>(null) }

    // Fetch on entry, then keep refreshing the board once per interval.
    LaunchedEffect(Unit) {
        // The Unit key keeps recomposition from restarting this loop; it ends only when the effect
        // is cancelled at delay as the screen leaves composition.
        while (true) {
            queuesScreenRefresh(vm, data, error)
            delay(REFRESH_INTERVAL_MILLIS)
        }
    }

    val overview = data.value
    val errorText = error.value
    val hintText = hint.value
    val savingText = saving.value
    // Keyed on scope and vm, so QueuesContent gets the same lambda across recompositions while
    // those stay unchanged.
    val onAction = remember(scope, vm) {
        { pool: QueuePool, minutes: Int ->
            queuesScreenSave(scope, saving, vm, data, hint, pool, minutes)
        }
    }
    QueuesContent(overview, errorText, hintText, savingText, wide, onClose, onAction)
}

/** How many queue columns fit in [widthDp]: as many as at least
 *  [BoardColumnMin] each. 0 when not even one fits. */
fun boardFit(widthDp: Dp): Int =
    (((widthDp - BoardPad * 2) + BoardGap) / (BoardColumnMin + BoardGap)).toInt().coerceAtLeast(0)

/**
 * Column width that fills the board's full width given how many columns are shown
 * ([shownCount]), limited to [fitCount] columns. Capped at [BoardColumnMax].
 */
fun boardColumnWidth(widthDp: Dp, shownCount: Int, fitCount: Int): Dp {
    // Clamps to 1..max(1, fitCount), so zero shown or zero fit never divides by zero, and extra
    // columns share the width of fitCount columns.
    val denom = shownCount.coerceIn(1, fitCount.coerceAtLeast(1))
    // For 1000dp wide, 2 shown and 3 fitting: (1000 - 32 - 12) / 2 = 478dp.
    val fit = (widthDp - BoardPad * 2 - BoardGap * (denom - 1)) / denom
    return fit.coerceAtMost(BoardColumnMax)
}
