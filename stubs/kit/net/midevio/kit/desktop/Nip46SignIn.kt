// Stand-in for the kit's Nip46SignIn (net.midevio.kit.desktop), written from its caller: desktop/DesktopHost.kt
// (`Nip46SignIn(http, apiBase, clientName, relayHost, openUrl, onSignedIn)` as the app's SignInMethod; the result
// lands in completeSignIn(pubkey, token, pairing), see desktop/CompleteSignInAction.kt).
package net.midevio.kit.desktop

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.midevio.kit.core.AuthClient
import net.midevio.kit.core.Nip46Client
import net.midevio.kit.core.Nip46Pairing
import net.midevio.kit.core.Nip46Signer
import net.midevio.kit.core.SessionToken
import net.midevio.kit.ui.SignInMethod
import okhttp3.OkHttpClient

/**
 * Sign-in through a NIP-46 remote signer (the `nostrconnect://` flow): makes a fresh pairing on the
 * relay at [relayHost] (`wss://<relayHost>` unless it carries its own scheme), shows its link (in the
 * login screen's state and through [openUrl], for a signer on this computer), waits for the signer to
 * connect, asks it for the user's public key, logs in to [apiBase] with [AuthClient] as [clientName]
 * with events the signer signs, and hands (pubkey, token, pairing) to [onSignedIn].
 */
class Nip46SignIn(
    private val http: OkHttpClient,
    private val apiBase: String,
    private val clientName: String,
    private val relayHost: String,
    private val openUrl: (String) -> Unit,
    private val onSignedIn: suspend (String, SessionToken, Nip46Pairing) -> Unit,
) : SignInMethod {
    private val _state = MutableStateFlow(SignInMethod.State())
    override val state: StateFlow<SignInMethod.State> = _state

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    @Synchronized
    override fun start() {
        if (_state.value.waiting) return
        _state.value = SignInMethod.State(waiting = true, progress = "CONNECTING TO THE RELAY")
        job = scope.launch { signIn() }
    }

    @Synchronized
    override fun cancel() {
        if (job?.isActive != true) return
        job?.cancel()
        job = null
        _state.value = SignInMethod.State()
    }

    private suspend fun signIn() {
        val relay = if (relayHost.contains("://")) relayHost else "wss://$relayHost"
        val pairing = Nip46Pairing.create(relay, clientName)
        val link = pairing.uri()
        var client: Nip46Client? = null
        try {
            val c = Nip46Client(http, pairing).start()
            client = c
            // The link is shown once the client listens on the relay, so a quick signer's answer isn't missed.
            _state.value = _state.value.copy(link = link, progress = "WAITING FOR YOUR SIGNER")
            runCatching { openUrl(link) }
            val paired = c.awaitConnect()
            _state.value = _state.value.copy(progress = "SIGNING IN")
            val pubkey = c.getPublicKey()
            val token = AuthClient(apiBase, http, clientName = clientName).login(Nip46Signer(c, pubkey))
            onSignedIn(pubkey, token, paired)
            _state.value = SignInMethod.State()
        } catch (e: TimeoutCancellationException) {
            _state.value = _state.value.copy(waiting = false, progress = null, error = "The signer did not answer in time.")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.value = _state.value.copy(waiting = false, progress = null, error = e.message ?: e.javaClass.simpleName)
        } finally {
            client?.close()
        }
    }
}
