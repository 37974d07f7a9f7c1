/*
 * Builds a deferred callback that starts a chat from a recording.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.app.voice.PrincipalVoice
import net.midevio.sessions.core.PrincipalApi

/**
 * onDone runs afterwards, and is skipped if startChatFrom throws.
 */
private fun startChatFrom(
    api: PrincipalApi,
    r: LocalRecording,
    onDone: () -> Unit,
): () -> Unit = {
    PrincipalVoice.startChatFrom(api, r)
    onDone()
}
