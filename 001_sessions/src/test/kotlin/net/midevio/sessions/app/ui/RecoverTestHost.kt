package net.midevio.sessions.app.ui

import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import net.midevio.kit.core.NostrEvents
import net.midevio.kit.core.Secp256k1
import net.midevio.kit.core.SessionToken
import net.midevio.kit.core.toHex
import net.midevio.kit.ui.AuthState
import net.midevio.kit.ui.Haptic
import net.midevio.kit.ui.KeyValueStore
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.LocalCache
import net.midevio.sessions.app.MemoryPrefs
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.localServer
import okhttp3.OkHttpClient
import okio.Buffer
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * API, relay and media on one local server (127.0.0.1): answers come from [routes] ("GET /path"), anything
 * else is a 404, and every request is kept in [seen].
 */
class RecoverLocal : AutoCloseable {
    val server = localServer()
    val routes = ConcurrentHashMap<String, () -> MockResponse>()
    val seen = CopyOnWriteArrayList<RecordedRequest>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                seen += request
                return routes["${request.method} ${request.url.encodedPath}"]?.invoke() ?: MockResponse(code = 404)
            }
        }
        // The relay's login (kit AuthClient): a session for whoever signed.
        answer("POST /api/auth/session", """{"token":"relay-tok","expires_at":${System.currentTimeMillis() / 1000 + 3600}}""")
    }

    fun url(path: String) = server.url(path).toString()
    fun answer(route: String, json: String) { routes[route] = { MockResponse(code = 200, body = json) } }
    fun file(path: String, bytes: ByteArray) { routes["GET $path"] = { MockResponse.Builder().body(Buffer().write(bytes)).build() } }
    fun requests(route: String) = seen.filter { "${it.method} ${it.url.encodedPath}" == route }

    override fun close() = server.close()
}

/** Test keys: the Ed25519 root that signs the published files, and this device's Nostr identity. */
object RecoverKeys {
    private val root = Ed25519PrivateKeyParameters(ByteArray(32) { 7 }, 0)
    val rootPub: String = Base64.getEncoder().encodeToString(root.generatePublicKey().encoded)
    val nostrSecret = ByteArray(32) { 3 }
    val nostrPub: String = Secp256k1.xOnlyPublicKey(nostrSecret).toHex()

    /** A `.sig` file: base64 Ed25519 over [data], by [seed] (the root unless given). */
    fun sig(data: ByteArray, seed: ByteArray? = null): ByteArray {
        val key = seed?.let { Ed25519PrivateKeyParameters(it, 0) } ?: root
        val s = Ed25519Signer().apply { init(true, key); update(data, 0, data.size) }.generateSignature()
        return Base64.getEncoder().encodeToString(s).toByteArray()
    }

    fun sha256(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).toHex()

    /** The tags of [ev] as name to value. */
    fun tags(ev: JsonObject): Map<String, String> =
        ev.getValue("tags").jsonArray.associate { it.jsonArray[0].jsonPrimitive.content to it.jsonArray[1].jsonPrimitive.content }
}

/**
 * The files of one published restore image, as the media host lays them out: the image, its pointer and
 * manifest signed by the root key, and the identity's co-signature over the manifest.
 */
fun restoreImageFiles(image: ByteArray, version: String = "v1"): MutableMap<String, ByteArray> {
    val sha = RecoverKeys.sha256(image)
    val pointer = """{"version":"$version","image":"restore.img","manifest":"manifest.json","image_sha256":"$sha",""" +
        """"published_at":"2026-01-02T03:04:05Z","cosign":"manifest.json.nostr.json"}"""
    val manifest = """{"version":"$version","image_file":"restore.img","image_sha256":"$sha","image_bytes":${image.size},""" +
        """"complete":true,"arch":"amd64"}"""
    return mutableMapOf(
        "restore.img" to image,
        "current.json" to pointer.toByteArray(),
        "current.json.sig" to RecoverKeys.sig(pointer.toByteArray()),
        "manifest.json" to manifest.toByteArray(),
        "manifest.json.sig" to RecoverKeys.sig(manifest.toByteArray()),
        "manifest.json.nostr.json" to cosignEvent(manifest.toByteArray()).toByteArray(),
    )
}

/** The identity's co-signature event over [manifest]. */
fun cosignEvent(manifest: ByteArray): String = NostrEvents.sign(
    """{"kind":${RestoreImage.COSIGN_KIND},"tags":[["purpose","${RestoreImage.COSIGN_PURPOSE}"],""" +
        """["x","${RecoverKeys.sha256(manifest)}"]],"content":""}""",
    RecoverKeys.nostrSecret,
)

fun RecoverLocal.serve(dir: String, files: Map<String, ByteArray>) = files.forEach { (name, bytes) -> file(dir + name, bytes) }

/**
 * The smallest AppHost the recover screens run on: signed in with the test identity (it signs with
 * [RecoverKeys.nostrSecret]), files under [storageDir], and every request sent to [local] whatever its host
 * (the way DesktopHost's SEQ1_MEDIA_BASE redirects media). The presence check answers [present].
 * (DesktopHost reads its API base and home from the environment and checks presence with Touch ID.)
 */
class RecoverTestHost(val local: RecoverLocal, override val storageDir: File) : AppHost {
    @Volatile var present = true
    val presenceAsked = CopyOnWriteArrayList<String>()

    override suspend fun confirmPresence(reason: String): Boolean = present.also { presenceAsked += reason }
    override val apiBase = local.url("/")
    override val http: OkHttpClient = OkHttpClient.Builder().addInterceptor { c ->
        val r = c.request()
        c.proceed(r.newBuilder().url(r.url.newBuilder().scheme("http").host(local.server.hostName).port(local.server.port).build()).build())
    }.build()
    override val identityPubkey = RecoverKeys.nostrPub
    override val hasIdentity = true
    override suspend fun signEvent(unsignedEventJson: String) = NostrEvents.sign(unsignedEventJson, RecoverKeys.nostrSecret)
    override suspend fun token() = SessionToken("api-tok", RecoverKeys.nostrPub, Long.MAX_VALUE)
    override val auth = MutableStateFlow<AuthState>(AuthState.SignedIn(RecoverKeys.nostrPub))
    override val cache by lazy { LocalCache(storageDir) }
    override val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefs = MemoryPrefs()
    override fun prefs(name: String): KeyValueStore = prefs[name]

    /** A relay on the local server that signs in as this host. */
    fun relay() = RescueRelay(http, { hostSigner(this) }, local.url("/"))

    init { Platform.install(this) }

    fun close() { appScope.cancel(); local.close(); storageDir.deleteRecursively() }

    override val debug = false
    override val clientName = "test"
    override val deviceDescription = "test"
    override val appVersion = "0"
    override fun windowDescription() = "test"
    override fun msSinceProcessStart() = 0L
    override fun log(tag: String, message: String) {}
    override fun notify(title: String, text: String) {}
    override fun haptic(kind: Haptic) {}
    override fun copyToClipboard(text: String) {}
    override fun openUrl(url: String) {}
    override fun scheduleChatDrain() {}
    override fun scheduleVoiceDrain() {}
    override val signIn get() = unused()
    override fun signOut() = unused()
    override fun startRecording(purpose: net.midevio.sessions.app.voice.Purpose, target: String?) = unused()
    override fun stopRecording() = unused()
    override fun cancelRecording() = unused()
    override fun newAudioPlayer(file: File, onComplete: () -> Unit) = unused()
    override fun decodeSamples(file: File) = unused()
    override fun decodePcm(file: File) = unused()
    override fun openPcmLine() = unused()
    private fun unused(): Nothing = error("not used by the recover screens")
}
