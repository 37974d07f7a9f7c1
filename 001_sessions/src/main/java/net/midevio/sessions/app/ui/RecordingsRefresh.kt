/*
 * Suspending helper that delegates to Recordings.refresh, so callers need a coroutine.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.voice.Recordings

private suspend fun refreshRecordings() {
    Recordings.refresh()
}
