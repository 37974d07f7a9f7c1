/*
 * Builds a CrucialRunner from the host's crucial-restore component, with preferences under
 * "crucial", host notifications, an optional YubiKey unlock and an end-of-run reporter. install
 * then stores it in runner and starts it. A later call returns the stored runner, and a host
 * without crucialRestore gets null. Each reported run end becomes a new durable job marked Done or
 * Failed.
 */
package net.midevio.sessions.app.recover

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.jobs.DurableJobs

/** Installs and holds the single crucial-backup runner. */
object CrucialRun {
    @Volatile
    var runner: CrucialRunner? = null
        private set

    fun install(host: AppHost): CrucialRunner? {
        // Repeat calls return the stored runner unchanged, so a different host passed later is
        // ignored.
        runner?.let { return it }
        val vm = host.crucialRestore ?: return null
        val plugin = host.agePluginYubikey
        val key = YubiKeyUnlock.embeddedEscrow()
        // YubiKey unlock is only offered when both the plugin and the embedded escrow key exist.
        val unlock: (suspend (YubiKeyUnlock.Session) -> String)? = if (plugin != null && key != null) {
            { session ->
                withContext(Dispatchers.IO) { session.unlock(plugin, key) }
            }
        } else {
            null
        }
        // Every report gets a random id, and its start and update times are both set to the same
        // instant.
        val report =
            { done: Boolean, line: String ->
                val now = System.currentTimeMillis()
                val job = DurableJobs.Job(
                    id = UUID.randomUUID().toString(),
                    kind = "crucial-backup",
                    title = "Crucial backup",
                    status =
                        if (done) {
                            DurableJobs.Status.Done
                        } else {
                            DurableJobs.Status.Failed
                        },
                    fraction = null,
                    line = line,
                    startedAt = now,
                    updatedAt = now,
                )
                host.appScope.launch {
                    // Reporting runs on the app scope, and any exception from reportJob is
                    // swallowed.
                    runCatching { host.reportJob(job) }
                }
                Unit
            }
        val r = CrucialRunner(
            host = vm,
            scope = host.appScope,
            prefs = host.prefs("crucial"),
            notify = host::notify,
            unlock = unlock,
            reportEnd = report,
        )
        runner = r
        r.start()
        return r
    }
}
