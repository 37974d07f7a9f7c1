// Stand-in for the phone signer app (the remote NIP-46 signer the program pairs with), written from the
// program's calls: kit Nip46SignIn shows a nostrconnect://<client>?relay=…&secret=…&name=… link, and kit
// Nip46Client waits for the signer's connect answer carrying that secret, then sends get_public_key and
// sign_event requests (kind 24133, NIP-44 v2, tagged p) through the relay.
package net.midevio.stubs

import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import net.midevio.kit.core.Bech32
import net.midevio.kit.core.Nip44
import net.midevio.kit.core.NostrEvents
import net.midevio.kit.core.Secp256k1
import net.midevio.kit.core.hexToBytes
import net.midevio.kit.core.toHex
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * A NIP-46 remote signer holding the user's key [secret]. [pair] takes a nostrconnect link: it listens on
 * the link's relays for requests to its key, answers the link's client with the link's secret (the
 * `connect` answer), then serves `connect`, `get_public_key`, `sign_event` and `ping` from clients that
 * have paired, signing every event with its own key (each signature is printed, as a phone would show it).
 */
class PhoneSigner(private val secret: ByteArray, private val http: OkHttpClient = OkHttpClient()) {
    val pubkey: String = Secp256k1.xOnlyPublicKey(secret).toHex()
    private val paired = ConcurrentHashMap.newKeySet<String>()
    private val sockets = ConcurrentHashMap<String, WebSocket>()

    /** Pairs with the client of [link] (nostrconnect://…); returns once the connect answer is sent. */
    fun pair(link: String) {
        val uri = URI(link.trim())
        require(uri.scheme == "nostrconnect") { "not a nostrconnect link: $link" }
        val client = uri.host ?: uri.authority
        val params = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
            .map { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val relays = params.filter { it.first == "relay" }.map { it.second }
        val pairingSecret = params.firstOrNull { it.first == "secret" }?.second ?: error("the link has no secret")
        val name = params.firstOrNull { it.first == "name" }?.second ?: "an app"
        require(relays.isNotEmpty()) { "the link names no relay" }
        paired += client
        for (relay in relays) {
            val ws = socket(relay)
            ws.send(eventFrame(client, buildJsonObject { put("id", randomHex(8)); put("result", pairingSecret) }))
        }
        println("[signer] paired with \"$name\" (${client.take(12)}…) as ${npub(pubkey)}")
    }

    /** One socket per relay, subscribed to requests for this key from now on. */
    private fun socket(relay: String): WebSocket = sockets[relay] ?: synchronized(sockets) {
        sockets[relay] ?: run {
            val open = CountDownLatch(1)
            val ws = http.newWebSocket(Request.Builder().url(relay).build(), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) = open.countDown()
                override fun onMessage(webSocket: WebSocket, text: String) = onRelay(webSocket, text)
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    sockets.remove(relay)
                    open.countDown()
                    println("[signer] relay $relay: ${t.message}")
                }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { sockets.remove(relay) }
            })
            check(open.await(10, TimeUnit.SECONDS)) { "relay $relay did not answer" }
            ws.send(buildJsonArray {
                add("REQ"); add("signer-" + randomHex(4))
                add(buildJsonObject {
                    putJsonArray("kinds") { add(KIND) }
                    putJsonArray("#p") { add(pubkey) }
                    put("since", nowSecs() - 5)
                })
            }.toString())
            sockets[relay] = ws
            ws
        }
    }

    private fun onRelay(ws: WebSocket, text: String) {
        val frame = runCatching { out.parseToJsonElement(text).jsonArray }.getOrNull() ?: return
        if (frame.getOrNull(0)?.jsonPrimitive?.contentOrNull != "EVENT") return
        val ev = verifiedEvent(frame.getOrNull(2)) ?: return
        if (ev.int("kind") != KIND) return
        val from = ev.str("pubkey") ?: return
        val req = runCatching {
            out.parseToJsonElement(Nip44.decrypt(ev.str("content")!!, Nip44.conversationKey(secret, hexToBytes(from)))).jsonObject
        }.getOrNull() ?: return
        val id = req.str("id") ?: return
        if (req.containsKey("result") || req.containsKey("error")) return   // an answer, not a request
        val params = (req["params"] as? JsonArray)?.map { it.jsonPrimitive.contentOrNull ?: it.toString() }.orEmpty()
        val method = req.str("method")
        val answer = runCatching {
            when {
                method == "connect" -> { paired += from; "ack" }
                from !in paired -> error("not paired; scan the app's link first")
                method == "get_public_key" -> pubkey
                method == "ping" -> "pong"
                method == "sign_event" -> sign(params.firstOrNull() ?: error("no event"))
                else -> error("unsupported method $method")
            }
        }
        val body = buildJsonObject {
            put("id", id)
            answer.onSuccess { put("result", it) }.onFailure { put("error", it.message ?: "refused") }
        }
        ws.send(eventFrame(from, body))
    }

    /** Signs an unsigned event with this key (its pubkey set to this key's). */
    fun sign(unsignedEventJson: String): String {
        val ev = out.parseToJsonElement(unsignedEventJson).jsonObject
        val mine = JsonObject(ev - "id" - "sig" + ("pubkey" to kotlinx.serialization.json.JsonPrimitive(pubkey)))
        val signed = NostrEvents.sign(mine.toString(), secret)
        println("[signer] signed kind ${ev.int("kind")}: ${(ev.str("content") ?: "").take(60).ifEmpty { ev.tag("u") ?: "" }}")
        return signed
    }

    private fun eventFrame(to: String, message: JsonObject): String {
        val unsigned = buildJsonObject {
            put("pubkey", pubkey); put("created_at", nowSecs()); put("kind", KIND)
            putJsonArray("tags") { addJsonArray { add("p"); add(to) } }
            put("content", Nip44.encrypt(message.toString(), Nip44.conversationKey(secret, hexToBytes(to))))
        }
        return "[\"EVENT\",${NostrEvents.sign(unsigned.toString(), secret)}]"
    }

    /** Pairs with each non-blank line of standard input (a link or a screenshot path, see [linkFrom]) until it ends; a failure is printed. */
    fun pairFromInput() = generateSequence(::readlnOrNull).map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
        runCatching { pair(linkFrom(line)) }.onFailure { println("[signer] ${it.message}") }
    }

    fun close() = sockets.values.forEach { it.close(1000, null) }

    companion object {
        const val KIND = 24133

        /** The signer's key: from [given] (hex or nsec), else the one kept in [file] (made there on first use). */
        fun key(given: String?, file: File): ByteArray {
            given?.let { g ->
                return if (g.startsWith("nsec1")) Bech32.decode(g).second else hexToBytes(g)
            }
            if (!file.exists()) {
                file.parentFile?.mkdirs()
                file.writeText(randomHex(32) + "\n")
                file.setReadable(false, false); file.setReadable(true, true)
            }
            return hexToBytes(file.readText().trim())
        }

        /**
         * The nostrconnect link in [arg]: the link itself, a PNG/JPEG screenshot holding its QR code (the way
         * a phone reads it), or a text file that contains it.
         */
        fun linkFrom(arg: String): String {
            if (arg.startsWith("nostrconnect://")) return arg
            val f = File(arg)
            if (f.extension.lowercase() in setOf("png", "jpg", "jpeg")) return scanQr(f)
            return Regex("nostrconnect://\\S+").find(f.readText())?.value ?: error("no nostrconnect link in $arg")
        }

        private fun scanQr(f: File): String {
            val img = ImageIO.read(f) ?: error("cannot read $f")
            val px = img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
            val bitmap = com.google.zxing.BinaryBitmap(com.google.zxing.common.HybridBinarizer(com.google.zxing.RGBLuminanceSource(img.width, img.height, px)))
            val text = com.google.zxing.qrcode.QRCodeReader().decode(bitmap, mapOf(com.google.zxing.DecodeHintType.TRY_HARDER to true)).text
            require(text.startsWith("nostrconnect://")) { "the QR code holds no nostrconnect link" }
            return text
        }
    }
}

/**
 * Runs the phone signer alone: `PhoneSignerKt [--key=HEX|NSEC] [--dir=DIR] [LINK | SCREENSHOT.png | FILE]…`.
 * Each argument is paired with; without one, each line read from standard input is. It then keeps answering.
 */
fun main(args: Array<String>) {
    val opts = args.filter { it.startsWith("--") }.associate { it.removePrefix("--").substringBefore('=') to it.substringAfter('=', "") }
    val dir = File(opts["dir"] ?: StandIns.DEFAULT_DIR)
    val signer = PhoneSigner(PhoneSigner.key(opts["key"], File(dir, StandIns.KEY_FILE)))
    println("[signer] key ${npub(signer.pubkey)}")
    val links = args.filterNot { it.startsWith("--") }
    for (a in links) signer.pair(PhoneSigner.linkFrom(a))
    if (links.isEmpty()) {
        println("[signer] paste a nostrconnect link (or a screenshot path) to pair")
        signer.pairFromInput()
    }
    Thread.currentThread().join()
}
