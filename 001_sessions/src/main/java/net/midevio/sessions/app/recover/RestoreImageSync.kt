package net.midevio.sessions.app.recover

import java.util.UUID
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.SessionsApi

/**
 * Refreshes the held restore images, logs each outcome, and reports the held image to the
 * relay when this device has an identity. Returns the main image's outcome line.
 */
object RestoreImageSync {

    suspend fun run(app: AppHost): String {
        // A null result means another download is already running; the sync then stops here, with
        // nothing logged or reported to the relay.
        val outcome = RestoreImageDownload.run(app)
            ?: return "restore image: a download is already running"
        val line = outcome.fold(
            onSuccess = { when (it) {
                is RestoreImage.Outcome.Unchanged -> "restore image ${it.pointer.version} already held"
                is RestoreImage.Outcome.Updated ->
                    "restore image ${it.pointer.version} downloaded and verified"
            } },
            onFailure = {
                if (it is RestoreImage.AwaitingCosign)
                    "restore image: waiting for Robin's co-signature, keeping the held copy"
                else "restore image not refreshed: ${it.message}"
            },
        )
        app.log("SEQ1-RESTORE-IMAGE", line)

        // The same sync for the arm64 (Mac VM) image, when enabled.
        if (app.macVmRestore) {
            // For this image a running download also gives null, so the elvis below supplies the
            // message and the sync carries on.
            val arm = RestoreImageDownload.run(app, RestoreImage.BASE_ARM64)?.fold(
                onSuccess = { when (it) {
                    is RestoreImage.Outcome.Unchanged ->
                        "Mac VM restore image ${it.pointer.version} already held"
                    is RestoreImage.Outcome.Updated ->
                        "Mac VM restore image ${it.pointer.version} downloaded and verified"
                } },
                onFailure = {
                    // Awaiting co-signature or an unreachable feed is reported as nothing new,
                    // not as an error.
                    if (it is RestoreImage.AwaitingCosign || it is RestoreImage.Unreachable)
                        "Mac VM restore image: nothing new yet (${it.message})"
                    else "Mac VM restore image not refreshed: ${it.message}"
                },
            ) ?: "Mac VM restore image: a download is already running"
            app.log("SEQ1-RESTORE-IMAGE", arm)
        }

        // Only the main image's line is returned; the arm64 line is logged and then dropped.
        if (!app.hasIdentity) return line
        try {
            // With no held image, the hash and version are reported as null.
            val held = RestoreImage.held(app.storageDir, app.identityPubkey)
            SessionsApi(app.apiBase, app.http) { app.token().token }.reportRestoreImage(
                deviceId = deviceId(app),
                deviceName = app.deviceDescription.take(120),
                platform = app.clientName,
                sha256 = held?.sha256,
                version = held?.version,
            )
        } catch (e: Throwable) {
            // A failed report is logged and never fails the sync.
            app.log("SEQ1-RESTORE-IMAGE", "report skipped: ${e.message}")
        }
        return line
    }

    /** A random per-device id, created once and kept in the "dr" prefs. */
    fun deviceId(app: AppHost): String {
        val p = app.prefs("dr")
        // The first call stores a fresh UUID and later calls return the stored one, so reports
        // keep the same id while these prefs last.
        return p.getString("device_id") ?: UUID.randomUUID().toString()
            .also { p.putString("device_id", it) }
    }
}
