package net.midevio.sessions.core

import java.time.Duration
import java.time.Instant

/**
 * Pure decision logic for the scheduler's app-side half: when to flag a stall,
 * what to sort and why a task is parked.
 */
object QueueRules {

    /** Round cadence presets, in minutes. */
    val ROUND_PRESETS = listOf(10, 15, 20, 30, 45, 60, 90)

    /** Ready work older than this marks the loop as stalled. */
    val OLDEST_READY_LIMIT: Duration = Duration.ofHours(24)

    /** Extra slack beyond 2× the round interval before we call the loop stalled. */
    private val ROUND_GRACE: Duration = Duration.ofMinutes(5)

    /** Human reason the autonomous loop looks stalled, or null if it's fine. */
    fun stallReason(p: QueuePool, now: Instant): String? {
        // Without ready work there is nothing to stall on.
        if (p.ready <= 0) return null

        val last = parse(p.last_round_at)
        // The floor of 1 minute stops a zero or negative cadence from flagging a stall at once.
        // For example, 15 minutes gives 2×15+5 = 35 minutes.
        val overdue = Duration.ofMinutes(2L * p.round_minutes.coerceAtLeast(1)).plus(ROUND_GRACE)
        if (last == null) return "no round recorded"
        if (Duration.between(last, now) > overdue) return "no round for ${ago(last, now)}"

        val oldest = parse(p.oldest_ready_at)
        if (oldest != null && Duration.between(oldest, now) > OLDEST_READY_LIMIT) {
            return "oldest ready ${ago(oldest, now)}"
        }
        return null
    }

    /** Why a task is parked (not running on its own), for the "why parked" label. */
    fun parkReason(t: QueueTask, now: Instant): String? {
        if (t.ready) return null
        // A deferral already in the past falls through to the interactive and held checks.
        parse(t.deferred_until)?.let { if (it.isAfter(now)) return "deferred ${inFor(now, it)}" }
        if (t.interactive) return "needs a session"
        return "held"
    }

    /**
     * True when a task that isn't ready has a `deferred_until` still in the
     * future relative to the given clock.
     */
    fun isDeferred(t: QueueTask, now: Instant): Boolean {
        if (t.ready) return false
        return parse(t.deferred_until)?.isAfter(now) == true
    }

    /**
     * Sort ready tasks first, then by priority (CRITICAL..LOW), then by
     * creation time, oldest first.
     */
    fun sorted(tasks: List<QueueTask>): List<QueueTask> =
        tasks.sortedWith(
            compareBy<QueueTask>({ !it.ready })
                .thenBy { priorityRank(it.priority) }
                .thenBy { it.created_at ?: "" },
        )

    /** Unknown priorities sort after the known tiers. */
    fun priorityRank(p: String): Int = when (p.uppercase()) {
        "CRITICAL" -> 0
        "HIGH" -> 1
        "MEDIUM" -> 2
        "LOW" -> 3
        else -> 4
    }

    /**
     * Null or malformed timestamps become null instead of throwing, so an unparsable last round
     * reads as "no round recorded".
     */
    fun parse(iso: String?): Instant? =
        iso?.let { runCatching { Instant.parse(it) }.getOrNull() }

    fun ago(then: Instant, now: Instant): String = short(Duration.between(then, now))
    fun inFor(now: Instant, then: Instant): String {
        val d = Duration.between(now, then)
        if (d.isNegative || d.isZero) return "now"
        return "in ${short(d)}"
    }

    private fun short(d: Duration): String {
        // Negative spans from clock skew clamp to "0m". Division truncates, so 119 minutes reads
        // "1h", and 48 hours reads "2d", not "48h".
        val m = d.toMinutes().coerceAtLeast(0)
        if (m < 60) return "${m}m"
        if (m < 60 * 48) return "${m / 60}h"
        return "${m / (60 * 24)}d"
    }
}
