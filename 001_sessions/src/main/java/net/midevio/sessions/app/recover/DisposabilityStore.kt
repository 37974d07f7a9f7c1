package net.midevio.sessions.app.recover

import java.util.Base64

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import net.midevio.kit.ui.KeyValueStore

import okhttp3.OkHttpClient

/**
 * Holder of the verified disposability file, with a small on-disk cache of the
 * last good copy. [load] is disk-only and cheap; [refresh] fetches over the
 * network.
 */
object DisposabilityStore {
    private const val BODY = "disposability_body"
    private const val SIG = "disposability_sig"

    private val state = MutableStateFlow<Disposability.Snapshot?>(null)
    val snapshot: StateFlow<Disposability.Snapshot?> = state

    /**
     * Populate [state] from the cached body + signature, if any, after a full
     * re-verification. Disk-only; does not touch the network, and does not
     * overwrite anything [refresh] has already put there.
     */
    fun load(prefs: KeyValueStore, key: String = "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM=") {
        // A snapshot already in memory, for example from refresh, is never replaced by the cached
        // copy.
        if (state.value != null) return
        val body = prefs.getString(BODY) ?: return
        val sig = prefs.getString(SIG) ?: return
        // A cached copy that no longer decodes or verifies leaves the state null instead of
        // throwing.
        state.value = runCatching {
            Disposability.parse(
                Base64.getDecoder().decode(body),
                sig.toByteArray(Charsets.UTF_8),
                key,
            )
        }.getOrNull()
    }

    /**
     * Fetch the published disposability over [http], verify it, and cache it.
     * Returns whether the fetch SUCCEEDED.
     *
     * An answer that does not verify still counts as an answer, so it returns
     * `true` as well; only other failures return `false`.
     */
    fun refresh(
        prefs: KeyValueStore,
        http: OkHttpClient,
        url: String = "https://media.vendor.example/dr/disposability.json",
        key: String = "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM=",
    ): Boolean {
        // Loading first gives the freshness check a held snapshot, so an older fetched file cannot
        // replace a newer cached one.
        load(prefs, key)
        return try {
            val (body, sig) = Disposability.fetch(http, url)
            val current = Disposability.parse(body, sig, key)

            // Live-use only what is at least as fresh as what is held. On a
            // tie prefer the newer bytes.
            val held = state.value
            if (held == null || !current.generatedAt.isBefore(held.generatedAt)) {
                state.value = current
                // The cache is written only when the live state changes, so disk and memory hold
                // the same copy.
                prefs.putString(
                    BODY,
                    Base64.getEncoder().encodeToString(body),
                )
                // The body is raw bytes and is kept as Base64; the signature is kept as text.
                prefs.putString(SIG, sig.toString(Charsets.US_ASCII))
            }
            true
        } catch (_: Disposability.Untrusted) {
            // Something answered but did not verify. State holds, and this is
            // an answer, not a failed fetch.
            true
        } catch (_: Exception) {
            // Any other error leaves both state and cache as they were.
            false
        }
    }

    /** Back to the empty store. */
    internal fun reset() {
        // Only memory is cleared; the cached copy stays, so the next load restores it.
        state.value = null
    }
}
