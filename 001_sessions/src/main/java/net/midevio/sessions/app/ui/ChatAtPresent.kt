package net.midevio.sessions.app.ui

import java.util.concurrent.ConcurrentHashMap

/** Registry, keyed by session id, of providers that report whether that session's Chat pane is
 *  scrolled to the bottom (at "Present"). A session with no registered provider counts as at Present.
 */
internal object ChatAtPresent {
    private val bySession = ConcurrentHashMap<String, () -> Boolean>()

    fun register(session: String, atPresent: () -> Boolean) { bySession[session] = atPresent }

    /**
     * Removes only if this exact provider is still mapped, so a late unregister cannot drop a
     * newer registration.
     */
    fun unregister(session: String, atPresent: () -> Boolean) { bySession.remove(session, atPresent) }

    /**
     * A null session also counts as at Present.
     */
    fun of(session: String?): Boolean = session?.let { bySession[it]?.invoke() } ?: true

    /** Moving down from the Chat region returns to the box only when the pane is at Present. */
    fun downReturnsToBox(region: Region, dir: Int, atPresent: Boolean): Boolean =
        region == Region.CHAT && dir > 0 && atPresent
}
