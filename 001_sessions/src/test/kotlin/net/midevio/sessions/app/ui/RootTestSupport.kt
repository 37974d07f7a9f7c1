package net.midevio.sessions.app.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.lifecycle.viewModelScope
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import net.midevio.kit.core.SessionToken
import net.midevio.kit.ui.AuthState
import net.midevio.kit.ui.KeyValueStore
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.LocalCache
import net.midevio.sessions.app.MemoryPrefs
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.localServer
import net.midevio.sessions.desktop.DesktopHost
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The API on 127.0.0.1: [routes] answer by path (anything else gets `{}`), and every request is kept
 * in [requests]. Also the app as RootScreen builds it: the desktop host pointed at this server with a
 * temp home and a signed-in token, installed on [Platform], and a [SessionsViewModel] over it.
 */
class RootRig(routes: Map<String, (RecordedRequest) -> MockResponse>) : AutoCloseable {
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val server = localServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                return routes[request.url.encodedPath]?.invoke(request) ?: MockResponse(body = "{}")
            }
        }
    }
    val home: File = Files.createTempDirectory("t7-home").toFile()
    val host = RigHost(server.url("/").toString().trimEnd('/'), home).also(Platform::install)
    val vm = SessionsViewModel(host)

    /** Waits (driving the UI clock) for a [method] request to [path] and returns it. */
    fun ComposeUiTest.request(method: String, path: String): RecordedRequest {
        waitUntil(timeoutMillis = 10_000) { requests.any { it.method == method && it.url.encodedPath == path } }
        return requests.first { it.method == method && it.url.encodedPath == path }
    }

    override fun close() {
        vm.viewModelScope.cancel()
        // Waits for the host's jobs (the chat drain writes into the home), so none outlives the home.
        runBlocking { host.appScope.coroutineContext.job.cancelAndJoin() }
        server.close()
        home.deleteRecursively()
    }
}

/**
 * The desktop host with only its wiring changed: DesktopHost reads its API base from SEQ1_API_BASE and
 * keeps its prefs and token under DesktopPaths.home (environment, not settable in a running test), so
 * those come from here: the local server, a temp home, prefs in memory and a signed-in token.
 */
class RigHost(override val apiBase: String, home: File) : AppHost by DesktopHost() {
    override val storageDir = home
    override val cache = LocalCache(home)
    override val hasIdentity = true
    override val auth = MutableStateFlow<AuthState>(AuthState.SignedIn("pk"))
    override suspend fun token() = SessionToken("tok", "pk", Long.MAX_VALUE)
    override suspend fun authToken() = "tok"
    private val prefs = MemoryPrefs()
    override fun prefs(name: String): KeyValueStore = prefs[name]
}

fun okJson(body: String) = MockResponse(body = body)

/** A WebSocket upgrade that sends [frames] once open and hands what it receives to [received]. */
fun socketSending(frames: List<String>, received: (String) -> Unit = {}) = MockResponse.Builder().webSocketUpgrade(
    object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) = frames.forEach { webSocket.send(it) }
        override fun onMessage(webSocket: WebSocket, text: String) = received(text)
    },
).build()
