package net.midevio.sessions.core

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.midevio.kit.core.ApiException
import net.midevio.kit.core.AuthClient
import net.midevio.kit.core.NostrSigner
import net.midevio.kit.core.SessionToken
import okhttp3.OkHttpClient

/** Seconds before its expiry at which a held session no longer counts as valid. */
private const val SESSION_MIN_REMAINING_SECS = 60L

/** How often [RescueRelay.watchRendezvous] lists the hosts again. */
private const val RENDEZVOUS_POLL_MS = 3_000L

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
    val baseUrl: String = System.getenv("SEQ1_RELAY_BASE") ?: "https://rescue.example",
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

    /** Same as [signedIn]. */
    val isSignedIn: Boolean get() = signedIn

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

    /**
     * The one user-initiated entry to a session: clears the failure flag and logs in anew.
     * A failure comes back as [Signed.Out] or [Signed.Offline] rather than being thrown.
     */
    suspend fun signIn(): Signed {
        needsSignIn = false
        // Dropping the session makes the following token() log in even if the held one is still
        // valid.
        session = null
        return try {
            token()
            Signed.In
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            Signed.Offline(e.message ?: "no answer")
        } catch (e: Exception) {
            Signed.Out(e.message ?: "the sign-in failed", (e as? ApiException)?.status ?: 0)
        }
    }

    fun forget() {
        session = null
    }

    /** Ends this relay's use (its screen went away): the held session is dropped. */
    fun close() {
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

    suspend fun hosts(): List<RescueHost> = once401 { api.rescueHosts() }

    suspend fun grant(
        hostId: String,
        signedEventJson: String,
    ): GrantResult = once401 { api.rescueGrant(hostId, signedEventJson) }

    suspend fun boxStatus(): BoxStatus? = once401 { api.boxStatus() }

    suspend fun boxAction(
        signedEventJson: String,
        dryRun: Boolean,
    ): BoxActionResult = once401 { api.boxAction(signedEventJson, dryRun) }

    suspend fun restoreStatus(): RestoreProgress? = once401 { api.restoreStatus() }

    suspend fun netRestoreStatus(): NetStatus? = once401 { api.netRestoreStatus() }

    suspend fun netRestoreInspect(
        host: String,
        port: Int,
        user: String,
        password: String,
    ): NetInspection = once401 { api.netRestoreInspect(host, port, user, password) }

    suspend fun netRestoreStart(
        signedEventJson: String,
        signedCertJson: String,
        password: String,
    ): NetJob = once401 { api.netRestoreStart(signedEventJson, signedCertJson, password) }

    suspend fun netRestoreCancel() {
        once401 { api.netRestoreCancel() }
    }

    suspend fun hetznerServers(): List<HetznerServer> = once401 { api.hetznerServers() }

    suspend fun hetznerRescue(signedEventJson: String): RescueLogin = once401 { api.hetznerRescue(signedEventJson) }

    /** Start the network restore; the same call as [netRestoreStart]. */
    suspend fun restore(
        signedEventJson: String,
        signedCertJson: String,
        password: String,
    ): NetJob = netRestoreStart(signedEventJson, signedCertJson, password)

    /** One listing of the hosts that booted from a stick and reached the relay. */
    suspend fun pollRendezvous(): Listed =
        try {
            Listed.Rows(hosts())
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            if (e.isUnauthorised) Listed.Signout(e.status) else Listed.Offline(e.message ?: "HTTP ${e.status}")
        } catch (e: Exception) {
            // Without a session (a failed login waits for signIn) there is nothing to list with.
            if (needsSignIn) Listed.Signout(0) else Listed.Offline(e.message ?: "no answer")
        }

    /**
     * The host listing every [RENDEZVOUS_POLL_MS], for as long as it is collected. After each
     * listing of rows the box status is read and handed to [onStatus]; a failed read is skipped.
     */
    fun watchRendezvous(onStatus: (Snapshot) -> Unit = {}): Flow<Listed> = flow {
        while (true) {
            val listed = pollRendezvous()
            emit(listed)
            if (listed is Listed.Rows) {
                val box = try {
                    Snapshot(boxStatus())
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    null
                }
                box?.let(onStatus)
            }
            delay(RENDEZVOUS_POLL_MS)
        }
    }

    /** What [signIn] came to. */
    sealed interface Signed {
        data object In : Signed

        /** The relay or the signer refused; [code] is the HTTP status, 0 when there was none. */
        data class Out(val reason: String, val code: Int) : Signed

        /** The relay could not be reached. */
        data class Offline(val reason: String) : Signed
    }

    /** What a host listing came to. */
    sealed interface Listed {
        data class Rows(val rows: List<RescueHost>) : Listed

        data class Offline(val reason: String) : Listed

        /** Not signed in: [code] is the HTTP status, 0 when no session is held. */
        data class Signout(val code: Int) : Listed
    }

    /** The box status read alongside a listing. */
    data class Snapshot(val box: BoxStatus?)
}
