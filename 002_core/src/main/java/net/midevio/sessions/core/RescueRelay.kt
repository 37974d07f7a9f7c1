package net.midevio.sessions.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.midevio.kit.core.ApiException
import net.midevio.kit.core.AuthClient
import net.midevio.kit.core.NostrSigner
import net.midevio.kit.core.SessionToken
import okhttp3.OkHttpClient

/** Seconds before its expiry at which a held session no longer counts as valid. */
private const val SESSION_MIN_REMAINING_SECS = 60L

/**
 * The rescue relay session.
 *
 * The relay's [SessionToken] is sent in the `x-session-token` header. Every call clears the
 * session on a 401 and retries once; after a failed login no new login is tried until the
 * caller runs [signIn].
 */
class RescueRelay(
    http: OkHttpClient,
    private val signer: suspend () -> NostrSigner,
    val baseUrl: String = "https://rescue.example",
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    // Logins go through the plain client, so their responses never pass the 401 interceptor below.
    private val loginHttp = http
    private val lock = Mutex()

    @Volatile private var session: SessionToken? = null

    /** Set when a login fails; cleared only by [signIn]. */
    @Volatile
    var needsSignIn = false
        private set

    // This uses the same 60-second margin as token().
    val signedIn: Boolean get() = session?.let { clock() < it.expires_at - SESSION_MIN_REMAINING_SECS } == true

    /** Drops the held session when the relay answers 401 to the token it was sent. */
    private val client =
        http.newBuilder()
            .addInterceptor { chain ->
                val response = chain.proceed(chain.request())
                val sent = chain.request().header("x-session-token")
                // Clear only when the rejected token is the one still held, so a late 401 for an
                // older token cannot drop a newer session that another call has already fetched.
                if (response.code == 401 && sent != null && sent == session?.token) {
                    session = null
                }
                response
            }.build()

    val api = SessionsApi(baseUrl, client) { token() }

    /** The session token, logging in first if none is held; after a failed login only [signIn] tries again. */
    suspend fun token(): String =
        lock.withLock {
            // A session counts only while at least 60 seconds remain. With expires_at 1000, it is
            // used at clock 939 and replaced from 940.
            session?.takeIf { clock() < it.expires_at - SESSION_MIN_REMAINING_SECS }?.let { return it.token }
            if (needsSignIn) error("Sign in to the rescue relay.")
            try {
                AuthClient(baseUrl, loginHttp, clock, alreadyLoggedInError = "the rescue relay")
                    .login(signer())
                    .also { session = it }
                    .token
            } catch (e: CancellationException) {
                // A cancelled login is rethrown without setting needsSignIn, so later calls can
                // still log in.
                throw e
            } catch (e: Exception) {
                needsSignIn = true
                throw e
            }
        }

    /** The one user-initiated entry to a session: clears the failure flag and logs in anew. */
    suspend fun signIn() {
        needsSignIn = false
        // Dropping the session makes the following token() log in even if the held one is still
        // valid.
        session = null
        token()
    }

    fun forget() {
        session = null
    }

    /** A 401 clears the session and the block is retried exactly once with a new one. */
    private suspend fun <T> once401(block: suspend () -> T): T =
        try {
            block()
        } catch (e: ApiException) {
            if (!e.isUnauthorised) throw e
            // The retry calls token() again, which logs in anew unless needsSignIn is set. A
            // second 401 propagates to the caller.
            session = null
            block()
        }

    suspend fun hosts(): List<RescueHost> = once401 { rescueHosts(api) }

    suspend fun grant(
        hostId: String,
        signedEventJson: String,
    ): GrantResult = once401 { rescueGrant(api, hostId, signedEventJson) }

    suspend fun boxStatus(): BoxStatus = once401 { boxStatus(api) }

    suspend fun boxAction(
        signedEventJson: String,
        dryRun: Boolean,
    ): BoxActionResult = once401 { boxAction(api, signedEventJson, dryRun) }

    suspend fun restoreStatus(): RestoreProgress = once401 { restoreStatus(api) }

    suspend fun netRestoreStatus(): NetStatus = once401 { netRestoreStatus(api) }

    suspend fun netRestoreInspect(
        host: String,
        port: Int,
        user: String,
        password: String,
    ): NetInspection = once401 { netRestoreInspect(api, host, port, user, password) }

    suspend fun netRestoreStart(
        signedEventJson: String,
        signedCertJson: String,
        password: String,
    ): NetJob = once401 { netRestoreStart(api, signedEventJson, signedCertJson, password) }

    suspend fun netRestoreCancel() {
        once401 { netRestoreCancel(api) }
    }

    suspend fun hetznerServers(): List<HetznerServer> = once401 { hetznerServers(api) }

    suspend fun hetznerRescue(signedEventJson: String): RescueLogin = once401 { hetznerRescue(api, signedEventJson) }
}
