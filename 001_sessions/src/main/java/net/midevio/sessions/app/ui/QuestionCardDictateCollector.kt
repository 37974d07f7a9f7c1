/*
 * For matching keys only, appends dictated text to the current question's "other" answer and opens
 * that field.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.FlowCollector
import net.midevio.sessions.core.QuestionItem

internal class QuestionCardDictateCollector(
    private val dictateKey: String,
    private val others: SnapshotStateList<String>,
    private val otherOpen: SnapshotStateList<Boolean>,
    private val items: List<QuestionItem>,
    private val picks: SnapshotStateList<List<String>>,
    private val latestIndexDelegate: State<Int>,
) : FlowCollector<Pair<String, String>> {

    override suspend fun emit(value: Pair<String, String>) {
        val (key, text) = value
        if (key == dictateKey) {
            // Read on each emission, so text goes to whichever question is current then; it must
            // be a valid index into all the lists.
            val i = latestIndexDelegate.value
            others[i] = (others[i].trim() + " " + text).trim()
            otherOpen[i] = true
            // Single-select questions drop their picked options so the dictated answer replaces
            // them.
            if (!items[i].multiSelect) picks[i] = emptyList()
        }
    }
}
