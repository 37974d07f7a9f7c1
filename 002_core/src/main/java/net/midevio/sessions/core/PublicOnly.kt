package net.midevio.sessions.core

import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException

import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Guard against fetching non-public addresses. Non-public addresses are refused at two layers:
 *  - [dns]  : rejects any host that resolves to a non-public address.
 *  - [wrap]: an interceptor that checks the actually-connected peer address, as a backstop.
 */
object PublicOnly {

    /** False for local, private, link-local, multicast, CGNAT, unique-local and reserved addresses. */
    fun isPublic(a: InetAddress): Boolean {
        if (a.isAnyLocalAddress || a.isLoopbackAddress || a.isLinkLocalAddress ||
            a.isSiteLocalAddress || a.isMulticastAddress
        ) return false
        // 4 bytes for IPv4, 16 for IPv6. Masking with 0xFF turns signed bytes into 0..255, e.g.
        // byte -56 becomes 200.
        val b = a.address
        if (b.size == 4) {
            val o0 = b[0].toInt() and 0xFF
            val o1 = b[1].toInt() and 0xFF
            // 0.0.0.0/8 (isAnyLocalAddress doesn't cover the whole /8), 100.64.0.0/10 (CGNAT),
            // and 240.0.0.0/4 (reserved/broadcast).
            if (o0 == 0 || (o0 == 100 && o1 in 64..127) || o0 >= 240) return false
        }
        if (b.size == 16) {
            val o0 = b[0].toInt() and 0xFF
            // Clearing the low bit matches a first byte of either 0xFC or 0xFD.
            if (o0 and 0xFE == 0xFC) return false  // fc00::/7 unique-local
        }
        return true
    }

    /** Resolver that only ever yields public addresses; throws otherwise. */
    private val dns: Dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            val all = Dns.SYSTEM.lookup(hostname)
            // One non-public record rejects the whole host, so a name mixing public and private
            // addresses yields none of them.
            if (all.any { !isPublic(it) }) {
                throw UnknownHostException("blocked: $hostname resolves to a non-public address")
            }
            return all
        }
    }

    /** Copy of [client] with public-only DNS + a connection-time public-address check applied. */
    fun wrap(client: OkHttpClient): OkHttpClient = client.newBuilder()
        .dns(dns)
        .addNetworkInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                // With no connection or socket, addr is null and the check is skipped.
                val addr = chain.connection()?.socket()?.inetAddress
                if (addr != null && !isPublic(addr)) {
                    throw IOException("blocked: non-public address")
                }
                return chain.proceed(chain.request())
            }
        })
        .build()
}
