package net.midevio.sessions.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.io.File
import java.lang.management.ManagementFactory
import java.net.URI
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import net.midevio.kit.core.AuthClient
import net.midevio.kit.core.Nip46Client
import net.midevio.kit.core.Nip46Pairing
import net.midevio.kit.core.Nip46Signer
import net.midevio.kit.core.SessionToken
import net.midevio.kit.desktop.DesktopPaths
import net.midevio.kit.desktop.FilePrefs
import net.midevio.kit.desktop.Nip46SignIn
import net.midevio.kit.desktop.TokenStore
import net.midevio.kit.ui.AuthState
import net.midevio.kit.ui.ClientReporter
import net.midevio.kit.ui.E2eReadOnly
import net.midevio.kit.ui.Haptic
import net.midevio.kit.ui.KeyValueStore
import net.midevio.kit.ui.ResilientDns
import net.midevio.kit.ui.SignInMethod
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.AppSetting
import net.midevio.sessions.app.AppUpdates
import net.midevio.sessions.app.AudioPlayer
import net.midevio.sessions.app.ChatOutbox
import net.midevio.sessions.app.LocalCache
import net.midevio.sessions.app.PickedFile
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.SESSIONS_E2E_ALLOWED_WRITES
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.app.recover.CrucialRestore
import net.midevio.sessions.app.recover.InstallerCopy
import net.midevio.sessions.app.recover.Recover
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.app.recover.RestoreImageSync
import net.midevio.sessions.app.recover.StickWriter
import net.midevio.sessions.app.sign.YubiKeyPort
import net.midevio.sessions.app.ui.UiZoom
import net.midevio.sessions.app.voice.Outbox
import net.midevio.sessions.app.voice.Pcm
import net.midevio.sessions.app.voice.PcmLine
import net.midevio.sessions.app.voice.Purpose
import net.midevio.sessions.app.voice.Recordings
import net.midevio.sessions.core.SessionsApi
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import org.jetbrains.skia.Image

/** The desktop host: file-backed prefs, OkHttp, audio, NIP-46 sign-in. */
class DesktopHost : AppHost {
    val store = TokenStore()

    /** SEQ1_API_BASE points the app at another server (e.g. this machine). */
    override val apiBase: String = System.getenv("SEQ1_API_BASE") ?: "https://backend.example"

    override var debug: Boolean = false
        private set

    override val storageDir: File get() = DesktopPaths.home

    override val cache: LocalCache by lazy { LocalCache(DesktopPaths.home) }

    /**
     * SupervisorJob keeps one failed background job from cancelling the others in this scope.
     */
    override val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override val http: OkHttpClient by lazy {
        val base = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS).build()
        // newBuilder shares the base client's timeouts, connection pool and dispatcher.
        // ResilientDns is handed the plain client built above.
        val b = base.newBuilder().dns(ResilientDns(base))
        // debug is read once, when http is first used. Later changes do not add or remove the
        // interceptor.
        if (debug) b.addInterceptor(E2eReadOnly.interceptor)
        // SEQ1_MEDIA_BASE (an origin such as http://127.0.0.1:8080) serves every media.* download (restore
        // images, disposability, installers, RECOVERY.md) from there instead; the paths stay as they are.
        System.getenv("SEQ1_MEDIA_BASE")?.toHttpUrlOrNull()?.let { m ->
            b.addInterceptor { c ->
                val r = c.request()
                c.proceed(if (!r.url.host.startsWith("media.")) r
                    else r.newBuilder().url(r.url.newBuilder().scheme(m.scheme).host(m.host).port(m.port).build()).build())
            }
        }
        b.build()
    }

    private val _auth = MutableStateFlow<AuthState>(AuthState.SignedOut)
    override val auth: StateFlow<AuthState> = _auth

    /** Single-flight renewal: one caller runs renewNow(), every other
     *  coroutine waits on the lock and then reuses the fresh token. */
    private val renewLock = Mutex()

    /**
     * Zero lets the first background renewal run at once.
     */
    @Volatile private var lastRenewAttempt = 0L

    /** Tells the recorder to use a synthetic microphone instead of the host one. */
    @Volatile var syntheticMic = false
    /**
     * The lambda reads syntheticMic on each call, so changing the flag takes effect without
     * rebuilding the recorder.
     */
    private val recorder by lazy { DesktopRecorder(appScope) { syntheticMic } }

    /** Wires the shared platform to this host and restores the stored session. */
    fun boot() {
        Platform.install(this)
        E2eReadOnly.load()
        UiZoom.load(prefs("ui"))
        E2eReadOnly.configure(SESSIONS_E2E_ALLOWED_WRITES)
        ClientReporter.install { report ->
            SessionsApi(apiBase, http) { authToken() }.clientReport(report)
        }
        SessionsMac.versionReporter = { rv ->
            if (hasIdentity && !debug) {
                // hasIdentity is read from the store on every report, so reports stop right after
                // signOut.
                SessionsApi(apiBase, http) { authToken() }.reportRunningVersion(
                    rv.app, RestoreImageSync.deviceId(this@DesktopHost), rv.version, rv.state, rv.staged, rv.at,
                )
            }
        }
        val s = store.read()
        val pk = s.pubkey
        // Both the pubkey and the token must be stored. The token may already be expired; token()
        // renews it on first use.
        if (pk != null && s.token != null) _auth.value = AuthState.SignedIn(pk)
        // These drain items left queued by an earlier run.
        if (ChatOutbox.load().isNotEmpty()) ChatOutbox.drain()
        Recordings.refresh()
        if (Outbox.pending().isNotEmpty()) Outbox.drain()
        if (!debug && DesktopPaths.isMac) {
            appScope.launch(Dispatchers.IO) {
                // The first sync runs two minutes after boot. After that, the wait is 10 minutes
                // while a partial download remains and 12 hours otherwise.
                delay(120_000L)
                // Retry sooner while a partial download is waiting to be finished.
                while (isActive) {
                    RestoreImageSync.run(this@DesktopHost)
                    delay(if (RestoreImage.hasPartial(storageDir)) 600_000L else 43_200_000L)
                }
            }
        }
    }

    override fun startRecording(purpose: Purpose, target: String?) = recorder.start(purpose, target)
    override fun stopRecording() = recorder.stop()
    override fun cancelRecording() = recorder.cancel()

    override fun haptic(kind: Haptic) { /* a desktop has no taps */ }

    override fun copyToClipboard(text: String) {
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
    }

    override fun openUrl(url: String) {
        runCatching {
            // Mac: hand the URL to the system's open command.
            if (DesktopPaths.isMac) ProcessBuilder("/usr/bin/open", url).start()
            else Desktop.getDesktop().browse(URI(url))
        }
    }

    /**
     * A Mac notification. Off macOS, or in a debug run with read-only e2e on,
     * it goes to the log instead.
     */
    override fun notify(title: String, text: String) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled. For example, a"b\ becomes "a\"b\\". The whole script is one argv entry, so no
        // shell quoting is involved.
        fun quoteForScript(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        if (!DesktopPaths.isMac || (debug && E2eReadOnly.enabled)) {
            log("SEQ1-NOTIFY", "$title: $text")
            return
        }
        runCatching {
            ProcessBuilder(
                "/usr/bin/osascript", "-e",
                "display notification ${quoteForScript(text)} with title ${quoteForScript(title)}",
            ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        }
    }

    /** Touch ID presence check. */
    override suspend fun confirmPresence(reason: String): Boolean = TouchIdLock.confirm(reason)

    override val canStartRecovery: Boolean get() = DesktopPaths.isMac

    override fun startRecovery(doc: Recover.Doc): String? = RecoveryLauncher.start(doc)

    override val agePluginYubikey: (() -> Process)?
        get() = if (DesktopPaths.isMac) AgePluginBinary::start else null

    override val stickWriter: StickWriter?
        get() = if (DesktopPaths.isMac) MacStickWriter else null

    override fun keepAlive(job: DurableJobs.Job): AutoCloseable {
        val key = "job:${job.id}"
        // The caller must close the returned handle to release the key taken here. Keys are per
        // job id.
        KeepAwake.acquire(key)
        return AutoCloseable { KeepAwake.release(key) }
    }

    override val crucialRestore: CrucialRestore.Host?
        get() = if (DesktopPaths.isMac) MacCrucialRestore else null

    override val macVmRestore: Boolean get() = DesktopPaths.isMac

    override val installerVolumes: InstallerCopy.Host?
        get() = if (DesktopPaths.isMac) MacInstallerVolumes else null

    /**
     * Null means the open process launched. Its exit status is never checked.
     */
    override fun revealFile(file: File): String? = runCatching {
        ProcessBuilder("/usr/bin/open", "-R", file.path).start()
    }.exceptionOrNull()?.let { "Could not open Finder (${it.message}). The file is at ${file.path}." }

    override fun printCard(html: String): String? = runCatching {
        // On macOS the open command shows the card; elsewhere Desktop.open.
        val dir = File(System.getProperty("user.home"), "Recovery").also { it.mkdirs() }
        // Each card overwrites the previous file of the same name.
        val file = File(dir, "restore-card.html")
        file.writeText(html)
        if (DesktopPaths.isMac) ProcessBuilder("/usr/bin/open", file.path).start()
        else Desktop.getDesktop().open(file)
    }.exceptionOrNull()?.let {
        "Could not open the card (${it.message}). It is saved in ~/Recovery/restore-card.html: open it and print."
    }

    /** Writes each log line to stderr. */
    override fun log(tag: String, message: String) {
        System.err.println("$tag: $message")
    }

    private var chatJob: Job? = null
    /** Wakes a running chat drain before its backoff runs out. */
    internal val chatWake = kotlinx.coroutines.channels.Channel<Unit>(kotlinx.coroutines.channels.Channel.CONFLATED)

    @Synchronized
    override fun scheduleChatDrain() {
        if (chatJob?.isActive == true) {
            chatWake.trySend(Unit)
            return
        }
        chatJob = appScope.launch(Dispatchers.IO) {
            // Deliver, then wait for a wake or the backoff before the next pass.
            var backoff = 3_000L
            while (isActive) {
                // A false return ends the job unless a wake is already queued, so the next
                // scheduleChatDrain starts a fresh loop instead of waking this one.
                if (!ChatOutbox.deliver()) {
                    val woken = synchronized(this@DesktopHost) {
                        chatWake.tryReceive().isSuccess.also { if (!it) chatJob = null }
                    }
                    if (woken) continue else break
                }
                // A wake resets the backoff to 3 s, and a timeout doubles it up to 15 s (3, 6, 12,
                // 15, 15). The channel is conflated, so many wakes during one pass collapse into
                // one.
                withTimeoutOrNull(backoff) { chatWake.receive() }
                    ?.also { backoff = 3_000L }
                    ?: run { backoff = (backoff * 2).coerceAtMost(15_000L) }
            }
        }
    }

    private var voiceJob: Job? = null

    @Synchronized
    override fun scheduleVoiceDrain() {
        if (voiceJob?.isActive == true) return
        voiceJob = drainLoop(15_000L) { Outbox.deliver() }
    }

    /** Runs [pass] repeatedly in the app scope with a growing backoff. */
    private fun drainLoop(firstBackoffMs: Long, pass: suspend () -> Boolean): Job =
        appScope.launch(Dispatchers.IO) {
            var backoff = firstBackoffMs
            while (isActive) {
                // A pass that returns true resets the wait to 3 s; otherwise the wait is capped at
                // 15 s, then doubled for the next round. From 15 s, failures wait 15 s each time.
                // After a success they wait 3, then 6, 12, 15 s. The loop never ends by itself, so
                // voiceJob stays active.
                backoff = if (pass()) 3_000L else backoff.coerceAtMost(15_000L)
                delay(backoff)
                backoff *= 2
            }
        }

    override fun newAudioPlayer(file: File, onComplete: () -> Unit): AudioPlayer =
        DesktopAudioPlayer(file, onComplete)

    override fun decodeSamples(file: File): FloatArray? = DesktopAudioPlayer.samples(file)

    override fun decodeImage(bytes: ByteArray): ImageBitmap? =
        runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()

    /** An image on the clipboard as a PNG; null when text is there too or
     *  there is no image. */
    override fun clipboardImage(): PickedFile? = runCatching {
        val cb = Toolkit.getDefaultToolkit().systemClipboard
        // Inside the inline runCatching these returns leave clipboardImage itself. When text is
        // offered, the result is null even if an image is there too.
        if (cb.isDataFlavorAvailable(DataFlavor.stringFlavor)) return null
        if (!cb.isDataFlavorAvailable(DataFlavor.imageFlavor)) return null
        // A failed cast, or a width or height of -1 from an image that is not loaded, throws and
        // ends as null.
        val image = cb.getData(DataFlavor.imageFlavor) as java.awt.Image
        // Redrawing into an ARGB BufferedImage gives ImageIO a RenderedImage whatever class the
        // clipboard image is.
        val buffer = java.awt.image.BufferedImage(
            image.getWidth(null), image.getHeight(null),
            java.awt.image.BufferedImage.TYPE_INT_ARGB,
        )
        val graphics = buffer.createGraphics()
        graphics.drawImage(image, 0, 0, null)
        graphics.dispose()
        val bytes = java.io.ByteArrayOutputStream()
        javax.imageio.ImageIO.write(buffer, "png", bytes)
        val png = bytes.toByteArray()
        // The stamp has one-second resolution, so two pastes in the same second get the same name.
        val stamp = java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.UK).format(java.util.Date())
        ClipboardImageFile(stamp, png)
    }.getOrNull()

    override fun decodePcm(file: File): Pcm? = decodePcm16k(file)

    override fun openPcmLine(): PcmLine? = openScrubLine()

    /** Stores a finished sign-in and marks the session signed in. */
    fun completeSignIn(pubkey: String, token: SessionToken, pairing: Nip46Pairing) {
        store.write(TokenStore.State(pubkey = pubkey, token = token, pairing = pairing,
            signInKind = "nip46"))
        TouchIdLock.unlockAfterSignIn()
        _auth.value = AuthState.SignedIn(pubkey)
    }

    /** Renews when due over this host's NIP-46 pairing; single-flight (see
     *  [renewLock]). A token still inside its lifetime is returned at once and
     *  renewed in the background, at most once an hour. */
    override suspend fun token(): SessionToken {
        val current = store.read().token
        val now = System.currentTimeMillis() / 1000
        // expires_at and needsRenewal work in seconds, hence the division by 1000 above.
        if (current != null && !current.needsRenewal(now)) return current
        // Due but not yet expired: the caller gets the old token at once. lastRenewAttempt is set
        // before the launch, so a failed background renewal is not retried for an hour. Expired or
        // missing tokens always take the blocking path below.
        if (current != null && now < current.expires_at) {
            if (System.currentTimeMillis() - lastRenewAttempt > 3_600_000L) {
                lastRenewAttempt = System.currentTimeMillis()
                // runCatching keeps a failed renewal from reaching the scope as an uncaught
                // exception. The caller still holds a valid token.
                appScope.launch { runCatching { renewLock.withLock { renewNow() } } }
            }
            return current
        }
        return renewLock.withLock {
            // Re-reading under the lock lets coroutines that queued behind a renewal reuse its
            // token instead of signing in again.
            val again = store.read().token
            if (again != null && !again.needsRenewal(System.currentTimeMillis() / 1000)) again
            else renewNow()
        }
    }

    /** Signs through this host's NIP-46 pairing. */
    override suspend fun signEvent(unsignedEventJson: String): String {
        val s = store.read()
        val pairing = s.pairing
        val pubkey = s.pubkey
        if (pairing == null || pairing.remotePubkey == null || pubkey == null) error("signed out")
        val signer = Nip46Client(http, pairing).start()
        return try {
            Nip46Signer(signer, pubkey).signEvent(unsignedEventJson)
        } finally {
            signer.close()
        }
    }

    private suspend fun renewNow(): SessionToken {
        val s = store.read()
        val pairing = s.pairing
        val pubkey = s.pubkey
        if (pairing == null || pairing.remotePubkey == null || pubkey == null) {
            error("signed out")
        }
        // Each sign-in opens its own NIP-46 client and closes it in finally, even when login
        // fails.
        val signer = Nip46Client(http, pairing).start()
        return try {
            val auth = AuthClient(apiBase, http, clientName = "Studio Desk")
            val token = auth.login(Nip46Signer(signer, pubkey))
            // Only the token is replaced; the pubkey and pairing stay as stored.
            store.update { it.copy(token = token) }
            token
        } finally {
            signer.close()
        }
    }

    /** Debug builds only: adopts a session token handed in as JSON for
     *  end-to-end runs. */
    fun acceptE2eToken(tokenJson: String, readOnly: Boolean) {
        if (!debug) return
        // The read-only flag is set before parsing, so it applies even when the JSON is rejected.
        E2eReadOnly.set(readOnly)
        val token = runCatching { kotlinx.serialization.json.Json.decodeFromString(SessionToken.serializer(), tokenJson) }.getOrNull() ?: return
        // This state has no pairing, so once the token expires renewNow fails with "signed out".
        store.write(TokenStore.State(pubkey = token.pubkey, token = token, signInKind = "e2e"))
        _auth.value = AuthState.SignedIn(token.pubkey)
    }

    override fun signOut() {
        store.clear()
        _auth.value = AuthState.SignedOut
    }

    override val identityPubkey: String? get() = store.read().pubkey
    override val hasIdentity: Boolean get() = store.read().pubkey != null

    override val clientName: String = "macos"

    override val updates: AppUpdates by lazy { MacAppUpdates(SessionsMac.updater, appScope) }

    override val settings: List<AppSetting> by lazy { MacSettings.all() }

    override val yubiKey: YubiKeyPort? by lazy { if (DesktopPaths.isMac) MacYubiKey() else null }

    /** Each store keeps its own named bag, so writes to one never clobber another. */
    private val prefCache = HashMap<String, FilePrefs>()
    /**
     * Each name maps to one FilePrefs instance for the life of the host.
     */
    override fun prefs(name: String): KeyValueStore =
        synchronized(prefCache) { prefCache.getOrPut(name) { FilePrefs(name) } }

    /** Latest window size, reported by windowDescription(). */
    @Volatile var windowSize: String = "?"
    override val deviceDescription: String
        get() = System.getProperty("os.name") + " " + System.getProperty("os.version") + " " +
            System.getProperty("os.arch") + ", JVM " + System.getProperty("java.version")
    override val appVersion: String get() = "971791"
    override fun windowDescription(): String = windowSize
    override fun msSinceProcessStart(): Long = ManagementFactory.getRuntimeMXBean().uptime

    override val signIn: SignInMethod by lazy {
        Nip46SignIn(
            http, apiBase, "Studio Desk",
            // The pairing relay sits on the API host (https → wss).
            apiBase.replaceFirst("http", "ws"),
            // Opens the pairing link; the finished sign-in lands in completeSignIn.
            { url -> openUrl(url) },
            { pubkey, token, pairing -> completeSignIn(pubkey, token, pairing) },
        )
    }
}
