/*
 * Passes rid, pk and the der bytes unchanged to signWithYubiKey and returns the SignRequest it
 * yields.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.SignRequest
import net.midevio.sessions.core.signWithYubiKey

private suspend fun yubiKeySign(
    api: SessionsApi,
    rid: String,
    pk: String,
    der: ByteArray,
): SignRequest {
    return api.signWithYubiKey(rid, pk, der)
}
