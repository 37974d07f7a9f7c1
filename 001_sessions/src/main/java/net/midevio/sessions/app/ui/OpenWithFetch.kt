package net.midevio.sessions.app.ui

import net.midevio.sessions.app.recover.Recover
import okhttp3.OkHttpClient

/**
 * Fetch the sealed document and its signature from [base], then open it with [identity]
 * against [verifyKey].
 */
private suspend fun openWithFetch(
    http: OkHttpClient,
    base: String,
    identity: String,
    verifyKey: String,
): Recover.Doc {
    val (sealed, sig) = Recover.fetch(http, base)
    // The signature comes from the same fetch as the document, and opening checks it against
    // verifyKey.
    return Recover.open(sealed, sig, identity, Recover.Source.FETCHED, verifyKey)
}
