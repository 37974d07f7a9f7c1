/*
 * Wraps deletion of a recording, by its id, in a deferred callback.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.app.voice.Recordings

private fun deleteRecording(r: LocalRecording): () -> Unit = { Recordings.delete(r.id) }
