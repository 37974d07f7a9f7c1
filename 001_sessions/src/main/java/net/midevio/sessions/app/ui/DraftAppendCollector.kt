/*
 * Collects (session, text) pairs and ignores every pair whose session differs from this one.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Appends text to this session's draft, trimming the result.
internal class DraftAppendCollector(
    private val session: String,
    private val draft: MutableState<String>,
) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(pair: Pair<String, String>) {
        val (s, text) = pair
        // Trimming both before and after joining means an empty draft plus "hi" gives "hi", not "
        // hi", and "a " plus "b" gives "a b".
        if (s == session) draft.value = (draft.value.trim() + " " + text).trim()
    }
}
