// Stand-in for the kit's ClientReporter (net.midevio.kit.ui), written from its callers: desktop/DesktopHost.kt
// (install with a sender that posts through SessionsApi.clientReport) and the error paths in
// app/SessionsViewModel*.kt, app/voice/VoiceActions.kt, app/voice/Outbox.kt that call error(what, e).
package net.midevio.kit.ui

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import net.midevio.kit.core.ClientReport

/** Sends the app's unexpected errors to the server as [ClientReport]s, in the background. */
object ClientReporter {
    @Volatile
    private var send: (suspend (ClientReport) -> Unit)? = null

    /** Sets how reports are sent (e.g. posted to the API); until then [error] only logs. */
    fun install(send: suspend (ClientReport) -> Unit) {
        this.send = send
    }

    /**
     * Reports [e], which happened while doing [what]: logs it through the host and sends an "error"
     * report with the host's client name, version, device, window and uptime. Returns at once; a report
     * that fails to send is logged and dropped. Cancellations are not errors and are not reported.
     */
    fun error(what: String, e: Throwable) {
        if (e is CancellationException) return
        val host = Kit.hostOrNull ?: return
        val text = "$what: ${e.javaClass.simpleName}: ${e.message ?: ""}".trimEnd(' ', ':')
        host.log("ClientReporter", text)
        val sender = send ?: return
        val report = ClientReport(
            clientName = host.clientName,
            level = "error",
            message = "$text (window ${host.windowDescription()}, up ${host.msSinceProcessStart()} ms)",
            appVersion = host.appVersion,
            deviceDescription = host.deviceDescription,
        )
        host.appScope.launch {
            try {
                sender(report)
            } catch (c: CancellationException) {
                throw c
            } catch (failed: Exception) {
                host.log("ClientReporter", "report not sent: ${failed.message}")
            }
        }
    }
}
