package net.midevio.sessions.app.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.content
import kotlinx.serialization.json.longOrNull
import net.midevio.kit.core.NostrSigner
import net.midevio.sessions.app.AppHost

private val RescueShape = RoundedCornerShape(10.dp)

const val RESCUE_PREVIEW_WARNING: String =
    "rescue-preview — end-to-end encrypted, but not yet drilled on bare hardware."

/** Height of one row in the host list. */
private val HostRowHeight = 64.dp

/**
 * A [NostrSigner] carrying this device's identity pubkey; signing is delegated to
 * [AppHost.signEvent]. Fails if the device holds no identity.
 */
fun hostSigner(app: AppHost): NostrSigner {
    // With no identity this throws IllegalStateException.
    val pk = checkNotNull(app.identityPubkey) {
        "This device holds no Nostr identity. Sign in to Sessions on it first."
    }
    return object : NostrSigner {
        /**
         * The pubkey is read once when the signer is built and won't follow a later identity
         * change.
         */
        override val pubkey: String = pk

        override suspend fun signEvent(unsignedEventJson: String): String =
            app.signEvent(unsignedEventJson)
    }
}

/**
 * A wake time as relative language ("44 min ago", not "00:44"). A Unix-seconds number in [v]
 * is measured against [nowSecs]; any other non-blank string is passed through as is, and
 * anything else yields null.
 */
fun rescueAgo(v: JsonElement?, nowSecs: Long): String? {
    val p = v as? JsonPrimitive ?: return null
    p.longOrNull?.let { secs ->
        val delta = (nowSecs - secs).coerceAtLeast(0L)
        // Times ahead of nowSecs clamp to zero and show "just now"; 5400 seconds gives "1 h 30 min
        // ago", and 90000 gives "1 days ago".
        return if (delta < 60) "just now"
        else if (delta < 3600) "${delta / 60} min ago"
        else if (delta < 86_400) "${delta / 3600} h ${(delta % 3600) / 60} min ago"
        else "${delta / 86_400} days ago"
    }
    val s = p.content
    // JsonNull's content is the text "null", so it yields null here rather than being shown.
    return s.takeUnless { it.isBlank() || it == "null" }
}

/** Unix seconds rendered as a local clock time in this machine's time zone, to the minute. */
fun rescueClock(unixSecs: Long): String =
    Instant.ofEpochSecond(unixSecs)
        .atZone(ZoneId.systemDefault())
        .toLocalTime()
        .truncatedTo(ChronoUnit.MINUTES)
        .toString()
