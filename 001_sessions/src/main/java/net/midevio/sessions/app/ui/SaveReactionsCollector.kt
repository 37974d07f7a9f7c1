package net.midevio.sessions.app.ui

import kotlinx.coroutines.flow.FlowCollector
import net.midevio.sessions.app.AppHost

// Persists the reaction map to the cache on every change.
internal class SaveReactionsCollector(
    private val app: AppHost,
    private val session: String,
    private val instance: String,
) : FlowCollector<Map<String, List<String>>> {
    /**
     * Writes the whole map on every emission, keyed by session and instance, even when empty.
     */
    override suspend fun emit(reactions: Map<String, List<String>>) {
        app.cache.saveReactions(session, instance, reactions)
    }
}
