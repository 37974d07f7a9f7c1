/*
 * Test host for the app: it implements AppHost with a temp storage dir, a local mock HTTP server
 * dispatched by a Routes table, a fixed signed-in state and session token, and mostly no-op
 * platform hooks. A test builds it, calls install() to register it with Platform, scripts replies
 * with routes.on, runs the code under test, then reads routes.hits or await, and finally calls
 * close(). Routes answers each "METHOD /path" from a queue whose last reply repeats, records every
 * request it sees, and returns 404 for anything unscripted.
 */
package net.midevio.sessions.app

import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import net.midevio.kit.core.SessionToken
import net.midevio.kit.ui.AuthState
import net.midevio.kit.ui.Haptic
import net.midevio.kit.ui.KeyValueStore
import net.midevio.kit.ui.SignInMethod
import net.midevio.sessions.app.voice.Pcm
import net.midevio.sessions.app.voice.PcmLine
import net.midevio.sessions.app.voice.Purpose
import net.midevio.sessions.core.localServer
import net.midevio.sessions.desktop.DesktopAudioPlayer
import net.midevio.sessions.desktop.DesktopRecorder
import okhttp3.OkHttpClient

/**
 * The app's host for tests: a temp home dir, a local server on 127.0.0.1 answering by route, and the
 * program's own [DesktopRecorder] on its synthetic microphone. [install] makes it the platform.
 */
class LocalServerHost : AppHost {
    /**
     * Declared before server, so the dispatcher already exists when the server is built.
     */
    val routes = Routes()
    val server = localServer().apply { dispatcher = routes }
    /**
     * The trailing slash is trimmed so callers can append "/api/..." without doubling it.
     */
    override val apiBase: String = server.url("/").toString().trimEnd('/')
    override val storageDir: File = Files.createTempDirectory("t8-home").toFile()
    /**
     * SupervisorJob keeps one failing child from cancelling the rest. Tests join this scope's
     * children to wait for background work, as ChatOutboxTest.settle does.
     */
    override val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    override val http = OkHttpClient()
    override val debug = false
    override val clientName = "test"
    override val deviceDescription = "test"
    override val appVersion = "0"
    /**
     * lazy defers building LocalCache until first use.
     */
    override val cache by lazy { LocalCache(storageDir) }
    /**
     * The auth state is signed in from the start, and nothing here ever changes it.
     */
    override val auth: StateFlow<AuthState> = MutableStateFlow(AuthState.SignedIn("ab".repeat(32)))
    /**
     * Volatile, because a test thread sets this while app coroutines on Dispatchers.Default read
     * it.
     */
    @Volatile override var hasIdentity = false
    /**
     * Every call returns the same token. Its expiry is far in the future but still leaves room
     * below Long.MAX_VALUE.
     */
    override suspend fun token() = SessionToken("tok", expires_at = Long.MAX_VALUE / 2)
    override fun signOut() {}
    override fun notify(title: String, text: String) {}

    /**
     * The program's real desktop recorder, run on the app scope. Its lambda always returns true.
     */
    private val recorder = DesktopRecorder(appScope) { true }
    override fun startRecording(purpose: Purpose, target: String?) = recorder.start(purpose, target)
    override fun stopRecording() = recorder.stop()
    override fun cancelRecording() = recorder.cancel()
    /**
     * Nothing is scheduled here; tests run deliver() themselves or wait on the app scope instead.
     */
    override fun scheduleChatDrain() {}
    override fun scheduleVoiceDrain() {}
    override fun newAudioPlayer(file: File, onComplete: () -> Unit): AudioPlayer = DesktopAudioPlayer(file, onComplete)
    /**
     * The decoders and the PCM line all return null, so audio paths that need them get no data in
     * tests.
     */
    override fun decodeSamples(file: File): FloatArray? = null
    override fun decodePcm(file: File): Pcm? = null
    override fun openPcmLine(): PcmLine? = null
    /**
     * Reading signIn throws, so any test that reaches the sign-in flow fails at once.
     */
    override val signIn: SignInMethod get() = error("not signing in here")

    override fun haptic(kind: Haptic) {}
    override fun copyToClipboard(text: String) {}
    override fun openUrl(url: String) {}
    override fun log(tag: String, message: String) {}
    /**
     * One MemoryPrefs per host, so stored prefs do not leak from one test into the next.
     */
    private val prefs = MemoryPrefs()
    override fun prefs(name: String): KeyValueStore = prefs[name]
    override fun windowDescription() = "test"
    override fun msSinceProcessStart() = 0L

    /**
     * apply returns the host itself, so construction and install chain in a single expression.
     */
    fun install() = apply { Platform.install(this) }

    fun close() {
        // The scope is cancelled first, so no coroutine is still calling the server or writing
        // files while those are torn down.
        appScope.cancel()
        server.close()
        storageDir.deleteRecursively()
    }
}

/** Answers each "METHOD /path" with its replies in turn (the last one repeats), anything else with 404; keeps every request. */
class Routes : Dispatcher() {
    /**
     * A copy-on-write list, since dispatch runs on server threads while the test thread reads the
     * log.
     */
    val seen = CopyOnWriteArrayList<RecordedRequest>()
    private val replies = ConcurrentHashMap<String, ArrayDeque<MockResponse>>()

    fun on(route: String, vararg answers: Pair<Int, String>) {
        // Each pair is a status code and a body. A second on() for the same route replaces the
        // whole queue.
        replies[route] = ArrayDeque(answers.map { (code, body) -> MockResponse(code = code, body = body) })
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        seen += request
        // Matching uses only the method and the encoded path, so a query string does not change
        // which replies are used.
        val q = replies["${request.method} ${request.url.encodedPath}"] ?: return MockResponse(code = 404)
        // Locking the deque stops two concurrent requests from both seeing a size of 2 and both
        // removing. With replies 500 and 410, the first call takes 500 and every later call gets
        // 410 without removing it.
        return synchronized(q) { if (q.size > 1) q.removeFirst() else q.first() }
    }

    /**
     * Filters the whole log on each call, so results keep the order the requests arrived in.
     */
    fun hits(route: String) = seen.filter { "${it.method} ${it.url.encodedPath}" == route }

    /** The first [count] requests to [route], waiting up to 10 s for them. */
    fun await(route: String, count: Int = 1): List<RecordedRequest> {
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            val hits = hits(route)
            if (hits.size >= count) return hits.take(count)
            // Past the deadline this throws IllegalStateException, saying how many of the requests
            // came.
            check(System.currentTimeMillis() < until) { "$route: ${hits.size} of $count requests came" }
            // Polls every 10 ms until enough requests arrive or the 10 s run out.
            Thread.sleep(10)
        }
    }
}
