// Stand-in for the kit's network helpers (net.midevio.kit.ui: E2eReadOnly, ResilientDns), written from their
// callers: desktop/DesktopHost.kt (the http client, boot(), acceptE2eToken, notify) and desktop/E2eDriver.kt.
package net.midevio.kit.ui

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Read-only mode for end-to-end runs against a real server: while [enabled], the [interceptor] answers
 * every request other than GET whose path is not in the allowed set (see [configure]) with a synthetic
 * 403, without sending it, so the app's ordinary "forbidden" handling takes over. The mode is kept in
 * the host's "e2e" prefs, so it outlives a restart; [load] it after [Kit.install].
 */
object E2eReadOnly {
    private const val PREFS = "e2e"
    private const val KEY = "read_only"

    /** True while writes are refused. */
    @Volatile
    var enabled: Boolean = false
        private set

    @Volatile
    private var allowedWrites: Set<String> = emptySet()

    /** Reads the stored mode from the host's prefs. */
    fun load() {
        enabled = Kit.host.prefs(PREFS).getBoolean(KEY, false)
    }

    /** The request paths (e.g. "/api/auth/session") that may still be written in read-only mode. */
    fun configure(allowedWrites: Set<String>) {
        this.allowedWrites = allowedWrites
    }

    /** Turns read-only mode on or off and stores the choice. */
    fun set(readOnly: Boolean) {
        enabled = readOnly
        Kit.host.prefs(PREFS).putBoolean(KEY, readOnly)
    }

    /** Refuses writes while [enabled]; add it to the client of a debug build. */
    val interceptor: Interceptor = Interceptor { chain ->
        val request = chain.request()
        if (!enabled || request.method == "GET" || request.url.encodedPath in allowedWrites) {
            chain.proceed(request)
        } else {
            Kit.hostOrNull?.log("E2eReadOnly", "refused ${request.method} ${request.url.encodedPath}")
            Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(403)
                .message("Forbidden")
                .body("""{"error":"e2e read-only: ${request.method} ${request.url.encodedPath} refused"}"""
                    .toResponseBody("application/json".toMediaType()))
                .build()
        }
    }
}

/**
 * DNS that survives a flaky resolver: the system lookup, then once more after a short pause.
 * [base] is the client it serves (no lookup goes through it).
 */
class ResilientDns(@Suppress("unused") private val base: OkHttpClient) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        try {
            return Dns.SYSTEM.lookup(hostname)
        } catch (_: UnknownHostException) {
        }
        Thread.sleep(300)
        return Dns.SYSTEM.lookup(hostname)
    }
}
