package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Receives (target key, captured text) pairs; text addressed to this composer is
// appended to the free-text answer, which is then opened and replaces any pick.
private class GateDetailCollector(
    private val composerKey: String,
    private val picked: MutableState<String?>,
    private val other: MutableState<String>,
    private val otherOpen: MutableState<Boolean>,
) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        val (target, text) = value
        // Pairs for any other composer key are ignored, so one shared flow can feed several
        // composers.
        if (target == composerKey) {
            // Trims around the join, so an empty answer plus "yes" gives "yes", not " yes".
            other.value = (other.value.trim() + " " + text).trim()
            otherOpen.value = true
            picked.value = null
        }
    }
}
