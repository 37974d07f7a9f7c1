package net.midevio.sessions.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.midevio.kit.desktop.MacUpdater
import net.midevio.sessions.app.AppUpdates
import net.midevio.sessions.app.UpdateState
import kotlin.system.exitProcess

/**
 * Adapts [MacUpdater] to the [AppUpdates] seam. Maps [MacUpdater.State] onto this module's
 * UI state and forwards the check and restart actions to the updater.
 *
 * @param exit the seam that actually stops the process for the restart — defaults to ending
 *   the JVM, injectable so tests never kill themselves.
 */
class MacAppUpdates(
    private val updater: MacUpdater,
    private val scope: CoroutineScope,
    private val exit: () -> Unit = { exitProcess(0) },
) : AppUpdates {
    // Seeded from the updater's current state, so readers see a value before the collector first
    // runs. Mirroring then lasts as long as scope.
    override val state: StateFlow<UpdateState> =
        MutableStateFlow(map(updater.state.value)).also { out ->
            scope.launch { updater.state.collect { out.value = map(it) } }
        }

    override fun checkNow() {
        // Launched in scope so the caller returns at once. Progress arrives through state, not a
        // return value.
        scope.launch { updater.checkNow() }
    }

    override fun restart() {
        // The exit seam passes through unchanged, so tests that inject it never end the JVM.
        updater.restartNow(exit)
    }

    companion object {
        /**
         * The when is exhaustive over MacUpdater.State. A new state fails to compile here until it
         * is mapped.
         */
        fun map(s: MacUpdater.State): UpdateState =
            when (s) {
                MacUpdater.State.Idle -> UpdateState.Idle
                MacUpdater.State.Checking -> UpdateState.Checking
                is MacUpdater.State.UpToDate -> UpdateState.UpToDate(s.at)
                is MacUpdater.State.Downloading -> UpdateState.Downloading(s.version)
                is MacUpdater.State.Ready -> UpdateState.Ready(s.version)
                is MacUpdater.State.Failed -> UpdateState.Failed(s.message)
                is MacUpdater.State.Unavailable -> UpdateState.Unavailable(s.reason)
            }
    }
}
