/*
 * Tests reloading in DurableJobs, which keeps each job as a JSON file in a directory that a later
 * instance reads back. The test uses separate instances to write a job finished longer ago than
 * KEEP_MS, one finished just now, and one left suspended when its scope dies, plus an unreadable
 * file. It then checks what a fresh instance keeps, reports and writes back.
 */
package net.midevio.sessions.app.jobs

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import net.midevio.sessions.app.jobs.DurableJobs.Status
import org.junit.jupiter.api.io.TempDir

class DurableJobsTest {
    @TempDir lateinit var dir: File

    @Test fun `on the next load a job left running reads as interrupted, finished ones stay and stale records go`() {
        val week = DurableJobs.KEEP_MS
        // A job that finished eight days ago, one that finished just now, and one still running when the app dies.
        DurableJobs(dir, CoroutineScope(Dispatchers.Unconfined), now = { System.currentTimeMillis() - week - 86_400_000 })
            .start("sync", "Old sync") { "synced" }
        // Unconfined runs each job body at once inside start. The separate Job lets the test
        // cancel this scope at the end.
        val died = CoroutineScope(Job() + Dispatchers.Unconfined)
        val first = DurableJobs(dir, died)
        first.start("sync", "Sync") { "synced" }
        // This body reports 0.4 and then waits on a deferred that nothing ever completes, so the
        // job is still running when it is read back.
        val copy = first.start("restore", "Restore") { h ->
            h.progress(0.4f, "Copying")
            CompletableDeferred<String>().await()
        }
        // An unparseable record. The directory listing below shows it removed.
        File(dir, "broken.json").writeText("{")

        // A new instance on the same directory stands in for the next app start.
        val next = DurableJobs(dir, CoroutineScope(Dispatchers.Unconfined))
        val restore = next.get(copy.id)!!
        assertEquals(Status.Interrupted, restore.status)
        assertEquals(DurableJobs.INTERRUPTED_LINE, restore.line)
        // The fraction from the last progress call survives the reload.
        assertEquals(0.4f, restore.fraction)
        assertEquals(setOf("Restore" to Status.Interrupted, "Sync" to Status.Done), next.jobs.value.map { it.title to it.status }.toSet())
        // Only two files remain, so both the stale record and the broken file were deleted.
        assertEquals(setOf("${copy.id}.json", "${next.latest("sync")!!.id}.json"), dir.list()!!.toSet())
        // The interrupted state was written back, so it holds on the load after that too.
        assertEquals(Status.Interrupted, DurableJobs(dir, CoroutineScope(Dispatchers.Unconfined)).get(copy.id)!!.status)
        // Cancels the scope that still holds the suspended restore job.
        died.cancel()
    }
}
