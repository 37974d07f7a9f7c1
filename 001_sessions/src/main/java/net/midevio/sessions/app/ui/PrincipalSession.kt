package net.midevio.sessions.app.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.midevio.kit.core.ApiException
import net.midevio.kit.core.AuthError
import net.midevio.kit.core.NostrSigner
import net.midevio.kit.core.SessionToken
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.core.PrincipalKey

/**
 * The principal sign-in state: who is signed in, with which
 * signer and token, held as one value.
 */
object PrincipalSession {

    /**
     * A signed-in principal. `source` says which ceremony
     * produced the key.
     */
    class Active(
        val pubkey: String,
        val signer: NostrSigner,
        val token: SessionToken,
        val source: String,
    )

    val state: MutableStateFlow<Active?> = MutableStateFlow(null)

    // One minter at a time: a caller that waited on the lock
    // re-reads the state and finds the token already refreshed.
    private val lock = Mutex()

    suspend fun signIn(
        app: AppHost, signer: NostrSigner, source: String,
    ) {
        /**
         * State is assigned only after login returns, so a failed login leaves any earlier session
         * in place.
         */
        val token = PrincipalApi.login(
            app.apiBase, app.http, signer,
            "SEQ1 Sessions",
        )
        /**
         * Replaced as one value, so an observer never sees one principal's signer paired with
         * another's token.
         */
        state.value =
            Active(signer.pubkey, signer, token, source)
    }

    /**
     * After this, token() throws until the next signIn.
     */
    fun signOut() { state.value = null }

    /**
     * Returns a valid token, re-minting it from the retained
     * signer when it is close to expiry; throws
     * [IllegalStateException] when signed out.
     */
    suspend fun token(app: AppHost): String = lock.withLock {
        val active = state.value
            ?: throw IllegalStateException("signed out")
        // Seconds since the epoch. With expires_at 10000, the token is reused while now < 6400 and
        // re-minted from 6400 on.
        val now = System.currentTimeMillis() / 1000
        // Reuse until within the hour.
        if (now < active.token.expires_at - ReuseWindowSeconds) {
            return active.token.token
        }
        val fresh = PrincipalApi.login(
            app.apiBase, app.http, active.signer, "SEQ1 Sessions",
        )
        // Only the token changes; pubkey, signer and source carry over.
        // Written back only if no sign-out or sign-in happened meanwhile.
        state.compareAndSet(
            active,
            Active(active.pubkey, active.signer, fresh, active.source),
        )
        return fresh.token
    }

    /**
     * The client fetches its token through token(), so each use takes the lock and may trigger a
     * re-mint.
     */
    fun api(app: AppHost): PrincipalApi = PrincipalApi(
        app.apiBase, app.http,
    ) { token(app) }

    /**
     * The user-facing message for a sign-in failure.
     */
    fun explain(e: Throwable): String = when {
        e is PrincipalKey.InvalidKey ->
            e.message ?: "That key could not be read."
        e is AuthError.Rejected &&
            e.reason == "not_a_principal" ->
            "This key has no access here yet. Send Robin your " +
            "public key below so he can add it."
        e is AuthError.Rejected &&
            e.reason == "owner_key_use_auth_session" ->
            "This is the owner's key: use the normal sign-in above."
        // Checked after the Rejected cases, so those get their specific messages first.
        e is ApiException && e.status == 403 ->
            "Your access has been withdrawn."
        else -> e.message ?: "Sign-in failed."
    }

    // A token is re-minted once it is this close to expiry.
    private const val ReuseWindowSeconds = 3600L
}
