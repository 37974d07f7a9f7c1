package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import java.util.concurrent.CopyOnWriteArrayList
import net.midevio.sessions.app.PickedFile
import net.midevio.sessions.app.Shortcuts

/**
 * Routes OS files dropped on the window to a registered composer: one in the
 * selected session, preferring the one in the active region.
 */
internal object ComposerDrop {

    /**
     * Deliver a drop to the best matching composer. Returns whether any composer
     * matched.
     */
    fun deliver(files: List<PickedFile>): Boolean {
        // A null selection makes every registered composer a target.
        val sel = Shortcuts.selected.value
        // Only composers in the selected session are valid targets; a registered
        // session may carry a "term:" prefix.
        val mine = targets.filter { sel == null || it.session.removePrefix("term:") == sel }
        // Take the exact region match first, then fall back to any composer in the
        // selected session.
        val target = mine.firstOrNull { it.region == ActiveRegion.region.value }
            ?: mine.firstOrNull()
            ?: return false
        target.deliver(files)
        return true
    }

    /** Register a composer's delivery for the lifetime of its composition. */
    @Composable
    fun Register(region: Region, session: String, deliver: (List<PickedFile>) -> Unit) {
        // Holding the newest lambda lets the effect stay keyed on region and session only, so
        // recomposition doesn't re-register.
        val latest by rememberUpdatedState(deliver)
        DisposableEffect(region, session) {
            val t = Target(region, session) { latest(it) }
            // Among equal matches the earliest registration wins; the copy-on-write list lets
            // deliver iterate while composers come and go.
            targets.add(t)
            // Target has identity equality, so this removes exactly this registration.
            onDispose { targets.remove(t) }
        }
    }

    private class Target(val region: Region, val session: String, val deliver: (List<PickedFile>) -> Unit)

    // Composers are registered only while composed.
    private val targets = CopyOnWriteArrayList<Target>()
}
