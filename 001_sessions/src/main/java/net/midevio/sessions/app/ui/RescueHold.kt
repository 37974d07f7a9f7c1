package net.midevio.sessions.app.ui

import net.midevio.sessions.core.RescueE2e
import net.midevio.sessions.core.RescueHost

/**
 * Holds the channel for up to an hour after it is granted.
 * Runtime-only, so it's a thread-safe field, never persisted.
 */
object RescueHold {
    class Held(val host: RescueHost, val channel: RescueE2e.Channel, val expiresAt: Long)
    @Volatile private var held: Held? = null

    /** The held channel while the hour is still open, else null. Expires the slot as it's read. */
    fun current(nowSecs: Long = System.currentTimeMillis() / 1000): Held? {
        val h = held ?: return null
        // Expiry is exclusive: a channel granted at 1000 is dropped when read at 4600.
        return if (nowSecs < h.expiresAt) h else { held = null; null }
    }
    fun keep(host: RescueHost, channel: RescueE2e.Channel, grantedAt: Long) {
        // grantedAt must be in epoch seconds, the same clock current() compares against.
        held = Held(host, channel, grantedAt + 3600L)
    }
    fun clear() { held = null }
}
