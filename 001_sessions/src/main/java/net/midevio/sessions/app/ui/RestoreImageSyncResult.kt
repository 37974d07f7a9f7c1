package net.midevio.sessions.app.ui

import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.RestoreImageSync

// Runs the restore image sync, catching any failure into the Result.
internal suspend fun restoreImageSyncResult(app: AppHost): Result<String> =
    runCatching { RestoreImageSync.run(app) }
