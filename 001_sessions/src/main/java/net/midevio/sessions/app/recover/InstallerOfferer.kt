package net.midevio.sessions.app.recover

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import net.midevio.kit.ui.KeyValueStore

/**
 * Watches for mounted removable volumes through [InstallerCopy.Host] and offers to copy the
 * installers onto the first one that has not been dismissed or skipped.
 *
 * The volumes are polled every [POLL_MS]. A dismissed offer is remembered by volume UUID, so
 * plugging the same drive back in after "Not now" does not offer it again.
 */
class InstallerOfferer(
    private val host: InstallerCopy.Host,
    private val scope: CoroutineScope,
    private val prefs: KeyValueStore,
    private val cache: File,
    private val prepare: (File) -> List<InstallerCopy.Artefact>,
    private val notify: (title: String, text: String) -> Unit = { _, _ -> },
) {
    /** What the UI shows. */
    sealed interface State {
        data object Idle : State
        data class Offered(val volume: InstallerCopy.Volume) : State
        data class Copying(val volume: InstallerCopy.Volume) : State
        data class Done(val volume: InstallerCopy.Volume, val files: List<String>) : State
        data class Failed(val volume: InstallerCopy.Volume, val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    private var watcher: Job? = null

    /** Begin watching. Idempotent. */
    fun start() {
        if (watcher != null) return
        watcher = scope.launch {
            // The first scan runs at once; later scans come POLL_MS apart.
            while (isActive) {
                tick()
                delay(POLL_MS)
            }
        }
    }

    // A missing key gives "", which splits to one empty entry; the filter drops it, so the set is
    // empty.
    private fun dismissed(): Set<String> =
        prefs.getString(K_NOT_NOW).orEmpty().split(',').filter { it.isNotEmpty() }.toSet()

    /** One scan of the mounted volumes, updating [State]. The watch loop calls it. */
    suspend fun tick() {
        if (_state.value is State.Copying) return // leave a running copy alone
        // A failing volume query reads as no volumes, so a shown Done or Failed drops back to Idle
        // and nothing is offered on that tick.
        val volumes = withContext(Dispatchers.IO) { runCatching { host.volumes() }.getOrDefault(emptyList()) }

        // A Done or Failed volume stays shown while it is still mounted; once it is gone the
        // state goes back to Idle.
        val next = when (val current = _state.value) {
            is State.Done -> if (volumes.any { it.uuid == current.volume.uuid }) current else State.Idle
            is State.Failed -> if (volumes.any { it.uuid == current.volume.uuid }) current else State.Idle
            else -> {
                val skip = dismissed()
                val fresh = withContext(Dispatchers.IO) {
                    // Only the first eligible volume in host order is offered; any others wait
                    // until it is dismissed.
                    volumes.firstOrNull { it.uuid !in skip && !InstallerCopy.skip(it) }
                }
                if (fresh == null) State.Idle else State.Offered(fresh)
            }
        }
        // A copy started while this scan was suspended keeps its Copying state.
        if (_state.value is State.Copying) return
        _state.value = next
    }

    /** Copy onto the offered volume. Silently nothing if nothing is offered. */
    fun copy() {
        val offered = _state.value as? State.Offered ?: return
        // Copying is set before the launch, so a tick during the copy returns early and a second
        // copy() call finds nothing Offered and does nothing.
        _state.value = State.Copying(offered.volume)
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                // An exception from prepare or copyInto becomes a Failed result rather than ending
                // the coroutine, so the state always leaves Copying.
                runCatching {
                    val artefacts = prepare(cache)
                    // Both installers are needed before anything is copied.
                    if (artefacts.size < 2) {
                        InstallerCopy.Result.Failed(
                            "SEQ1 Sessions could not get both installers from media.vendor.example just now. " +
                                "Check the internet connection and try again."
                        )
                    } else {
                        InstallerCopy.copyInto(offered.volume, artefacts, cache)
                    }
                }.getOrElse { InstallerCopy.Result.Failed(it.message ?: "The copy failed.") }
            }
            when (result) {
                is InstallerCopy.Result.Copied -> {
                    notify("Installers copied", "SEQ1 Sessions installers are on ${offered.volume.name}.")
                    _state.value = State.Done(offered.volume, result.files)
                }
                is InstallerCopy.Result.Failed -> _state.value = State.Failed(offered.volume, result.message)
            }
        }
    }

    /** Not this volume. Remembered by volume UUID, so the same drive does not ask again. */
    fun notNow() {
        // Done and Failed can be dismissed too, so that volume is not offered again after it is
        // unplugged and plugged back in.
        val volume = when (val current = _state.value) {
            is State.Offered -> current.volume
            is State.Failed -> current.volume
            is State.Done -> current.volume
            else -> return
        }
        // Adding to a set keeps one entry per UUID when the same volume is dismissed again.
        prefs.putString(K_NOT_NOW, (dismissed() + volume.uuid).joinToString(","))
        _state.value = State.Idle
    }

    companion object {
        /** Pause between scans of the watch loop, in milliseconds. */
        const val POLL_MS = 10_000L
        private const val K_NOT_NOW = "installer_offer_not_now"
    }
}
