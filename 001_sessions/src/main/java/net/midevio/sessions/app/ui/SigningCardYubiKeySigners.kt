/*
 * Returns the SignerKey list from the API's signers call as is, with no filtering.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.SignerKey
import net.midevio.sessions.core.signers

private suspend fun yubiKeySigners(api: SessionsApi): List<SignerKey> {
    return api.signers()
}
