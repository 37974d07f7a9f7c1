package net.midevio.sessions.app.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.SessionsApi

// Process-wide cache of the gate list, so screens don't start from an empty list.
object GatesStore {
    /**
     * Null means no fetch has succeeded yet, which is kept apart from an empty list.
     */
    private val _gates = MutableStateFlow<List<Gate>?>(null)
    val gates: StateFlow<List<Gate>?> = _gates.asStateFlow()

    /// Message for the last failed refresh; null after a successful one.
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    val poke: MutableStateFlow<Int> = MutableStateFlow(0)

    suspend fun refresh(api: SessionsApi): Boolean = refresh { api.gates() }

    /// Returns whether the fetch succeeded; on failure the last good list is
    /// kept and an error message is set. Cancellation is rethrown.
    suspend fun refresh(fetch: suspend () -> List<Gate>): Boolean =
        try {
            Result.success(fetch())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }.fold(
            onSuccess = { g ->
                _gates.value = g
                _error.value = null
                true
            },
            // Keep whatever is already there for rendering, but say so.
            onFailure = {
                _error.value = if (_gates.value == null) "Gates unavailable — retrying" else "Not updated — retrying"
                false
            },
        )

    /// Drops the gate with [id] from the cached list.
    fun remove(id: String) {
        // A null list stays null, and an unknown id leaves the list unchanged.
        _gates.value = _gates.value?.filterNot { it.id == id }
    }

    /// Replaces the cached list outright.
    fun set(gates: List<Gate>?) {
        // Passing null returns to the never-loaded state, so a later failure reads "Gates
        // unavailable".
        _gates.value = gates
    }
}
