/*
 * Reports an already computed hash for a request, with the opened key's serial and an "android"
 * tag.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.sign.YubiKeyOpener
import net.midevio.sessions.core.SignRequest

internal suspend fun signWithPiv(
    r: SignRequest,
    report: SignReporter,
    sha: String,
    opened: YubiKeyOpener.Opened,
): SignRequest = report(r.id, sha, opened.serial, "android")
