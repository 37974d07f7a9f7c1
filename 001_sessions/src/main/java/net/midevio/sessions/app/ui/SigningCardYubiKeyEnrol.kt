/*
 * Passes c and the proof bytes to enrolSigner; the function itself returns Unit.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.enrolSigner

private suspend fun yubiKeyEnrol(
    api: SessionsApi,
    c: String,
    proof: ByteArray,
) {
    api.enrolSigner(c, proof)
}
