/*
 * Appends text from matching (key, text) pairs to shared feedback state and opens the revise area.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class PlanCardDictateCollector(
    private val dictateKey: String,
    private val feedbackDelegate: MutableState<String>,
    private val reviseOpenDelegate: MutableState<Boolean>,
) : FlowCollector<Pair<String, String>> {

    override suspend fun emit(value: Pair<String, String>) {
        val (key, text) = value
        if (key == dictateKey) {
            // Trimming both ends keeps spacing single: empty feedback plus "hi" gives "hi", and
            // "fix " plus "later" gives "fix later".
            feedbackDelegate.value = (feedbackDelegate.value.trim() + " " + text).trim()
            reviseOpenDelegate.value = true
        }
    }
}
