package net.midevio.sessions.app

import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.SessionPrefs
import net.midevio.sessions.core.SessionRules
import net.midevio.sessions.core.StateFrame

/**
 * Pure projection: what the screen shows, from the last frame + prefs +
 * the pending-delete set + the fresh name. Sessions with a pending delete
 * are hidden; the rest are filtered by the prefs and sorted.
 */
internal fun visibleSessionEntries(
    f: StateFrame?,
    p: SessionPrefs,
    pending: Set<String>,
    fresh: String?,
): List<SessionEntry> {
    // With no frame yet the list is empty, whatever the prefs or pending deletes.
    if (f == null) return emptyList()
    // Pending names go first, then the prefs filter. Sorting sees only the survivors, with
    // lastSent and fresh.
    return f.sessions.asSequence()
        .filter { it.name !in pending }
        .filter { SessionRules.visible(it, p) }
        .toList()
        .let { SessionRules.sort(it, p.sortOrder, f.lastSent, fresh) }
}
