/*
 * Passes the host, signer and source label, such as "amber", straight through to
 * PrincipalSession.signIn.
 */
package net.midevio.sessions.app.ui

import net.midevio.kit.core.NostrSigner
import net.midevio.sessions.app.AppHost

internal suspend fun signInPrincipal(app: AppHost, signer: NostrSigner, source: String) {
    PrincipalSession.signIn(app, signer, source)
}
