/*
 * Wraps session preferences in a serializable container for encoding and decoding.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing prefs field falls back to default SessionPrefs.
 */
@Serializable
data class PrefsEnvelope(
    val prefs: SessionPrefs = SessionPrefs(),
)
