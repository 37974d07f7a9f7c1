package net.midevio.sessions.app

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import net.midevio.kit.core.NostrSigner
import net.midevio.kit.core.SessionToken
import net.midevio.kit.ui.AuthState
import net.midevio.kit.ui.KitHost
import net.midevio.kit.ui.SignInMethod
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.app.recover.CrucialRestore
import net.midevio.sessions.app.recover.InstallerCopy
import net.midevio.sessions.app.recover.Recover
import net.midevio.sessions.app.recover.RestoreImageDownload
import net.midevio.sessions.app.recover.RestoreImageSync
import net.midevio.sessions.app.recover.StickWriter
import net.midevio.sessions.app.sign.YubiKeyPort
import net.midevio.sessions.app.voice.Pcm
import net.midevio.sessions.app.voice.PcmLine
import net.midevio.sessions.app.voice.Purpose
import net.midevio.sessions.core.SessionsApi

/**
 * The app's view of the device: KitHost plus the auth state, local cache, recording, audio and
 * recovery services each platform supplies.
 */
interface AppHost : KitHost {
    /**
     * The default display name; a host may override it.
     */
    val productName: String get() = "Sessions"
    val apiBase: String
    val cache: LocalCache
    /**
     * reportJob reads this through value, and only SignedIn lets a report go out.
     */
    val auth: StateFlow<AuthState>
    /**
     * reportJob also requires this before it will report anything.
     */
    val hasIdentity: Boolean
    /** null when this host holds no identity key. */
    val identityPubkey: String? get() = null
    /** Signs an unsigned Nostr event; the default host has no signer and throws. */
    suspend fun signEvent(unsignedEventJson: String): String =
        throw UnsupportedOperationException("This device has no Nostr signer")
    /**
     * Pairs with scanQr: the default false matches the default scanQr, which only calls onError,
     * so override both together.
     */
    val canScanQr: Boolean get() = false
    /** Scans a QR code; without a scanner the default reports an error. */
    fun scanQr(onResult: (String) -> Unit, onError: (String) -> Unit) {
        // Errors go through onError rather than an exception, so callers handle both outcomes with
        // the two callbacks.
        onError("This device has no QR scanner: paste the key instead.")
    }
    /** null when no external signer is available on this host. */
    val principalAmber: (suspend () -> NostrSigner)? get() = null
    /**
     * reportJob hands SessionsApi a lambda that reads token().token.
     */
    suspend fun token(): SessionToken
    /** The session token's text, as an API client sends it. */
    suspend fun authToken(): String = token().token
    fun signOut()
    /** Best-effort OS notification. */
    fun notify(title: String, text: String)
    /** Starts recording from the microphone for [purpose]; [target] is optional context for it. */
    fun startRecording(purpose: Purpose, target: String?)
    fun stopRecording()
    /** Drops the open recording without sending it. */
    fun cancelRecording()
    fun scheduleChatDrain()
    fun scheduleVoiceDrain()
    fun newAudioPlayer(file: File, onComplete: () -> Unit): AudioPlayer
    /** Decodes [file] to float samples; null when undecodable. */
    fun decodeSamples(file: File): FloatArray?
    /** Decodes [file] to mono [Pcm]; null when undecodable or unsupported on this host. */
    fun decodePcm(file: File): Pcm?
    /** A live PCM playback line; null when unavailable on this host. */
    fun openPcmLine(): PcmLine?
    /** Decodes encoded image bytes; null when undecodable or when the host has no image support. */
    fun decodeImage(bytes: ByteArray): ImageBitmap? = null
    /** The image currently on the clipboard; null when there is none or the host has no image support. */
    fun clipboardImage(): PickedFile? = null
    val signIn: SignInMethod
    /** null hides the update affordance. */
    val updates: AppUpdates? get() = null
    /** The host's preference toggles. */
    val settings: List<AppSetting> get() = emptyList()
    /** Confirms a human is present before signing; the default trusts the caller. */
    suspend fun confirmPresence(reason: String): Boolean = true
    /** True when the host can start a recovery install from this device. */
    val canStartRecovery: Boolean get() = false
    /** Starts a recovery install for [doc]; returns a status line for the user. */
    fun startRecovery(doc: Recover.Doc): String? =
        "Not available on this device"

    /** Keeps the process alive while [job] runs; the default does nothing. */
    fun keepAlive(job: DurableJobs.Job): AutoCloseable = AutoCloseable {}
    /** Prints a card's HTML; returns a line for the user, or null on success. */
    fun printCard(html: String): String? = "Printing is not available on this device"
    /** Reveals [file] in the host's file browser; returns a line for the user, or null on success. */
    fun revealFile(file: File): String? = "Not available on this device"
    /** Starts the age-plugin-yubikey process; null when not available. */
    val agePluginYubikey: (() -> Process)? get() = null

    /**
     * This and the next three ports default to null, meaning the host offers no such service.
     */
    val yubiKey: YubiKeyPort? get() = null

    val stickWriter: StickWriter? get() = null

    val crucialRestore: CrucialRestore.Host? get() = null

    val installerVolumes: InstallerCopy.Host? get() = null

    /** Downloads the restore image with the default settings. */
    fun fetchRestoreImage() { RestoreImageDownload.start(this) }

    val macVmRestore: Boolean get() = false

    /** Downloads the restore image from the ARM64 image location. */
    fun fetchMacVmImage() { RestoreImageDownload.start(this, "https://media.vendor.example/dr/restore-image-arm64/") }

    /** Reports [job] to the backend; does nothing unless an identity is present and signed in. */
    suspend fun reportJob(job: DurableJobs.Job) {
        // Both checks run before a client is built, so a host without an identity, or one that is
        // signed out, reports nothing and never calls token().
        if (!hasIdentity || auth.value !is AuthState.SignedIn) return
        // A fresh SessionsApi is built for each report, and token() is passed as a lambda rather
        // than fetched up front.
        SessionsApi(apiBase, http) { token().token }
            .reportJob(
                RestoreImageSync.deviceId(this),
                clientName,
                DurableJobs.encode(job),
            )
    }
}
