package net.midevio.sessions.core

import java.util.LinkedHashMap
import kotlin.math.max

/**
 * Chat-log dedup and "working" indicator rules: keep one rolling ping line; real traffic
 * or an idle ping sets a clear boundary; a "received" ping flips the indicator (and marks
 * from_kyle rows at-or-before it read); only a moving ping drives "working".
 */
class ChatLog {
    /**
     * Keyed by id so a repeated message is dropped; messages() re-sorts by time then id.
     */
    private val byId = LinkedHashMap<String, ChatMessage>()
    private var boundaryAt: Long = 0
    private var latestPing: ChatMessage? = null
    // Newest ping of any kind (moving or clearing), independent of the working indicator.
    private var newestPing: ChatMessage? = null
    /** created_at of the newest "received" ping seen — from_kyle rows at/before it read. */
    var readUpTo: Long = 0
        private set
    /** Newest message timestamp absorbed. */
    @Volatile var newestAt: Long = 0
        private set

    fun add(m: ChatMessage): Boolean {
        // A repeated id leaves all state unchanged, even if its text differs.
        if (byId.putIfAbsent(m.id, m) != null) return false
        if (m.created_at > newestAt) newestAt = m.created_at
        // Track the newest ping of any kind; a later or equal one replaces it.
        if (m.isStatusPing() && (newestPing == null || m.created_at >= newestPing!!.created_at)) {
            newestPing = m
        }
        val t = m.text.trim()
        if (!m.fromKyle && m.isStatusPing()) {
            if (t == "idle") {
                // An idle ping ends the working state; max stops late arrivals from moving the
                // boundary back.
                boundaryAt = max(boundaryAt, m.created_at)
            } else {
                if (t == "received") {
                    readUpTo = max(readUpTo, m.created_at)
                    if (receivedPing == null || m.created_at >= receivedPing!!.created_at) receivedPing = m
                }
                // Both "working" and "Ran …" lines feed the rolling ping; on equal timestamps the
                // later arrival wins.
                if (latestPing == null || m.created_at >= latestPing!!.created_at) latestPing = m
            }
        } else {
            // Any real message, the operator's own included, hides pings at or before it.
            boundaryAt = max(boundaryAt, m.created_at)
        }
        return true
    }

    /** Immutable copy of the log sorted by time then id, ping lines excluded — the
        working/received indicator carries that state instead. */
    fun messages(): List<ChatMessage> = byId.values
        .filterNot { it.isStatusPing() }
        .sortedWith(compareBy({ it.created_at }, { it.id }))

    /** messages() plus the kept "received" and newest ping (deduped if one line serves both),
        for state reads that need pings even though the message list excludes them. */
    fun snapshot(): List<ChatMessage> =
        messages() + listOfNotNull(receivedPing, newestPing).distinct()

    /** "working" | "received" | null at `nowSecs` (epoch seconds). */
    fun status(nowSecs: Long): String? {
        val p = latestPing ?: return null
        // A ping at the same second as the boundary is hidden.
        if (p.created_at <= boundaryAt) return null
        // Pings go stale after 90 seconds: a ping at 1000 shows at now 1090 but not at 1091.
        if (nowSecs - p.created_at > 90) return null
        return if (p.text.trim() == "received") "received" else "working"
    }

    /** Delivered receipt for one of the operator's own messages: true once a "received"
        ping at or after it has been seen. */
    fun isRead(m: ChatMessage) = m.fromKyle && m.created_at <= readUpTo

    // Latest "received" ping — kept out of the displayed list (messages() filters pings) and
    // tracked separately from the rolling moving-ping line.
    private var receivedPing: ChatMessage? = null
}
