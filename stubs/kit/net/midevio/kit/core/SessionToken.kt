// Stand-in for the kit's SessionToken (net.midevio.kit.core), written from its callers: the session an
// AuthClient login returns, stored by the desktop TokenStore (desktop/DesktopHost.kt, core/RescueRelay.kt,
// app/ui/PrincipalSession.kt).
package net.midevio.kit.core

import kotlinx.serialization.Serializable

/** A server session: the [token] for `x-session-token`, the signed-in [pubkey], and [expires_at] (Unix seconds). */
@Serializable
data class SessionToken(
    val token: String,
    val pubkey: String = "",
    val expires_at: Long,
) {
    /** True once less than a day of the session is left (or it has expired) at [nowSec]. */
    fun needsRenewal(nowSec: Long): Boolean = nowSec >= expires_at - RENEW_MARGIN_SECS
}

/** A session is renewed once less than this is left. */
private const val RENEW_MARGIN_SECS = 24 * 3600L
