// Stand-in start: one command that starts every stand-in for the servers and the phone signer on fixed
// loopback ports and prints the settings (SEQ1_API_BASE, SEQ1_RELAY_BASE, SEQ1_MEDIA_BASE, SEQ1_UPDATE_FEED,
// read by desktop/DesktopHost.kt, core/RescueRelay.kt, core/Rescue.kt and desktop/SessionsMac.kt) that point
// the program at them.
package net.midevio.stubs

import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import java.io.File
import kotlinx.serialization.json.jsonObject

/**
 * `StandIns [--dir=DIR] [--seed=FILE] [--owner=NPUB|HEX]… [--media=DIR]`
 *
 * Starts the Sessions API (with the pairing relay at its root), the rescue relay, the media host and the
 * Nostr relay on [API_PORT]…[NOSTR_PORT], and a phone signer whose key (kept in DIR/signer-key.hex) is
 * an owner of both servers, as is each `--owner`. `--seed` loads sessions, gates, notifications, hosts …
 * (see seed.example.json). Each line on standard input (a nostrconnect link, or a screenshot path holding
 * its QR code) is handed to the phone signer, as is the body of `POST /standin/pair` on the API.
 */
object StandIns {
    const val API_PORT = 8080
    const val RELAY_PORT = 8081
    const val MEDIA_PORT = 8082
    const val NOSTR_PORT = 8083
    const val HOST = "127.0.0.1"
    val DEFAULT_DIR: String = File(System.getProperty("java.io.tmpdir"), "seq1-standins").path
    const val KEY_FILE = "signer-key.hex"

    @JvmStatic
    fun main(args: Array<String>) {
        val opts = args.map { it.removePrefix("--").substringBefore('=') to it.substringAfter('=', "") }
        fun opt(k: String) = opts.lastOrNull { it.first == k }?.second
        val dir = File(opt("dir") ?: DEFAULT_DIR).also { it.mkdirs() }
        val signer = PhoneSigner(PhoneSigner.key(null, File(dir, KEY_FILE)))
        val owners = opts.filter { it.first == "owner" }.map { pubkeyOf(it.second) ?: error("--owner: not an npub or hex key: ${it.second}") }.toSet() + signer.pubkey

        val nostr = NostrRelay()
        val api = SessionsApiStandIn(owners, nostr)
        val rescue = RescueRelayStandIn(owners) { signer.sign(it) }
        val media = MediaHost(File(opt("media") ?: File(dir, "media").path).also { it.mkdirs() })
        opt("seed")?.let { f ->
            val seed = out.parseToJsonElement(File(f).readText()).jsonObject
            api.seed(seed); rescue.seed(seed)
        }

        api.start(API_PORT, pair = { arg -> signer.pair(PhoneSigner.linkFrom(arg)) })
        rescue.start(RELAY_PORT)
        media.start(MEDIA_PORT)
        embeddedServer(CIO, port = NOSTR_PORT, host = HOST) { install(WebSockets); routing { nostr.install(this, "/") } }.start(wait = false)

        val base = "http://$HOST"
        println(
            """
            |Stand-ins are up (state in memory; files in ${dir.path}):
            |  Sessions API   $base:$API_PORT   (NIP-46 pairing relay at ws://$HOST:$API_PORT/)
            |  rescue relay   $base:$RELAY_PORT
            |  media host     $base:$MEDIA_PORT   serving ${media.dir.path}
            |  Nostr relay    ws://$HOST:$NOSTR_PORT/   (the same relay as on the API)
            |  phone signer   ${npub(signer.pubkey)}   (owner; paste a nostrconnect link or a screenshot path here to pair)
            |Point the program at them:
            |export SEQ1_API_BASE=$base:$API_PORT
            |export SEQ1_RELAY_BASE=$base:$RELAY_PORT
            |export SEQ1_MEDIA_BASE=$base:$MEDIA_PORT
            |export SEQ1_UPDATE_FEED=$base:$MEDIA_PORT/apps/sessions-mac/appcast.xml
            """.trimMargin(),
        )
        signer.pairFromInput()
        Thread.currentThread().join()
    }
}
