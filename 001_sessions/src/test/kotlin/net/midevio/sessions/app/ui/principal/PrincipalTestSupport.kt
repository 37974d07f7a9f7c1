package net.midevio.sessions.app.ui.principal

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import net.midevio.kit.core.DeviceKey
import net.midevio.kit.core.SessionToken
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.Platform
import net.midevio.sessions.desktop.DesktopHost

/**
 * The program's own [DesktopHost] pointed at [server], with an owner session already held and a
 * key in this process standing in for the paired phone signer ([sign] can be swapped).
 */
class TestHost(server: MockWebServer) : AppHost by DesktopHost() {
    val key = DeviceKey(ByteArray(32).also(SecureRandom()::nextBytes))
    var sign: suspend (String) -> String = { key.signEvent(it) }
    override val apiBase = server.url("/").toString().trimEnd('/')
    override val identityPubkey: String get() = key.pubkey
    override suspend fun token() = SessionToken("owner-tok", key.pubkey, Long.MAX_VALUE / 2)
    override suspend fun signEvent(unsignedEventJson: String) = sign(unsignedEventJson)
    init { Platform.install(this) }
}

/** Answers each request with [route]'s response, or a 404 when it has none. */
fun MockWebServer.routes(route: (RecordedRequest) -> MockResponse?) {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = route(request) ?: ok("""{"error":"not_found"}""", 404)
    }
}

fun ok(body: String = "{}", code: Int = 200) = MockResponse(code = code, body = body)

/** "METHOD /path", the way the routes match a request. */
val RecordedRequest.line get() = "$method ${url.encodedPath}"

fun RecordedRequest.json(): JsonObject = Json.parseToJsonElement(body!!.utf8()).jsonObject

fun ComposeUiTest.awaitTag(tag: String) = waitUntil(timeoutMillis = 10_000) {
    onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
}

fun ComposeUiTest.awaitText(text: String, substring: Boolean = false) = waitUntil(timeoutMillis = 10_000) {
    onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
}
