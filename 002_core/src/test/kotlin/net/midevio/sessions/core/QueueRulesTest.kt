/*
 * Pins the text QueueRules gives for a stalled pool and for a parked task, measured against a
 * fixed now, and the order QueueRules.sorted puts tasks in.
 */
package net.midevio.sessions.core

import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals

class QueueRulesTest {
    private val now = Instant.parse("2026-03-10T12:00:00Z")
    /**
     * Times are passed as ISO strings, so ago(n) is now minus n minutes in that form.
     */
    private fun ago(minutes: Long) = now.minusSeconds(minutes * 60).toString()

    @Test fun `the loop is stalled without a recent round or with ready work waiting over a day`() {
        fun pool(ready: Int = 2, last: String? = ago(30), oldest: String? = ago(60)) =
            QueuePool(round_minutes = 15, ready = ready, last_round_at = last, oldest_ready_at = oldest)
        // With 15-minute rounds, 30 minutes since the last round passes and 36 does not. A pool
        // with nothing ready is not stalled even without a round, and an unparsable time counts as
        // no round.
        assertEquals(listOf(null, null, "no round recorded", "no round recorded", "no round for 36m", "oldest ready 24h"),
            listOf(pool(), pool(ready = 0, last = null), pool(last = null), pool(last = "yesterday"), pool(last = ago(36)),
                pool(oldest = ago(24 * 60 + 1))).map { QueueRules.stallReason(it, now) })
        assertEquals("oldest ready 2d", QueueRules.stallReason(pool(oldest = ago(48 * 60)), now))
        // A zero cadence counts as one minute: 2 + 5 minutes of grace.
        assertEquals("no round for 8m", QueueRules.stallReason(QueuePool(ready = 1, last_round_at = ago(8)), now))
    }

    @Test fun `a parked task says why, and tasks sort ready first, then by priority and age`() {
        val later = now.plusSeconds(2 * 3600).toString()
        // A ready task is not parked even with a future defer. A future defer is named before
        // interactive, which shows once the defer has passed, and a task with neither is held.
        assertEquals(listOf(null, "deferred in 2h", "needs a session", "held"), listOf(
            QueueTask(ready = true, deferred_until = later), QueueTask(deferred_until = later, interactive = true),
            QueueTask(deferred_until = ago(1), interactive = true), QueueTask(),
        ).map { QueueRules.parkReason(it, now) })
        val tasks = listOf(
            QueueTask("a", priority = "low", ready = true), QueueTask("b", priority = "CRITICAL"),
            QueueTask("c", priority = "odd", ready = true), QueueTask("d", priority = "HIGH", ready = true, created_at = "2026-02"),
            QueueTask("e", priority = "HIGH", ready = true, created_at = "2026-01"),
        )
        // Ready tasks come first, so CRITICAL b is last. Among ready tasks HIGH outranks low and
        // the older e precedes d, and the unknown priority odd sorts after low.
        assertEquals(listOf("e", "d", "a", "c", "b"), QueueRules.sorted(tasks).map { it.id })
    }
}
