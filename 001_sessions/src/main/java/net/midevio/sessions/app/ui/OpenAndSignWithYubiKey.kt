/*
 * Fetches the request's ciphertext, opens and hashes it through the YubiKey session, marks
 * sending, then reports that hash under the fixed YubiKey serial.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.app.recover.YubiKeyUnlock
import net.midevio.sessions.core.SignRequest

internal suspend fun openAndSignWithYubiKey(
    fetch: CtFetcher,
    r: SignRequest,
    report: SignReporter,
    s: YubiKeyUnlock.Session,
    plugin: () -> Process,
    sending: MutableState<Boolean>,
): SignRequest {
    val ct = fetchCiphertext(fetch, r)                   // 1. the ciphertext bytes for the request
    val sha = OpenCardRules.openAndHash(r, ct) { ciphertext -> // 2. open it with the YubiKey session
        s.open(plugin, ciphertext)
    }
    // Set before report is called, so the flag is already true when the report goes out.
    sending.value = true
    return report(r.id, sha, YubiKeyUnlock.SERIAL, "mac")
}
