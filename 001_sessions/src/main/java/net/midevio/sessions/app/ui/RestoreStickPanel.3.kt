package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.StickKey

// Lays out a monospaced caption above a recovery progress bar.
@Composable
internal fun ProgressSlot(text: String, fraction: Float, tag: String = "stick-progress") {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 30.dp)
            .testTag(tag),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text,
            style = mono(size = 11),
            color = Seq1.display(0.7f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        RecoverProgress(fraction) // shared track/fill = what Recover shows
    }
}

/**
 * Best-effort stick-encrypted-boot patch for a RESTORE image: locate
 * the `/cfg` region, mint a fresh stick seed, sign the cert with the
 * identity key, and build the patch for the image. Null when there is
 * no identity key, no `/cfg` region, or on ANY failure.
 */
internal suspend fun stickKeyPatch(
    app: AppHost, image: File, imageSha256: String,
): StickKey.Patch? {
    // With no identity key, null comes back before the image is read.
    val identityPub = app.getIdentityPubkey() ?: return null   // doctrine gate
    return try {
        // The file scan runs on the IO dispatcher; a missing `/cfg` region returns null from the
        // whole function, not just from the block.
        val cfg = withContext(Dispatchers.IO) { StickKey.locateCfg(image) } ?: return null
        val seed = StickKey.newSeed()
        val pub = StickKey.publicHex(seed)
        // createdAt is in whole seconds, e.g. 1_700_000_123_456 ms becomes 1_700_000_123.
        val certUnsigned = StickKey.unsignedCert(
            identityPub = identityPub,
            stickPub = pub,
            targetSha256 = imageSha256,
            createdAt = System.currentTimeMillis() / 1000,
        )
        val signed = app.signEvent(certUnsigned)
        // Anything thrown while signing or checking drops the patch to null.
        val cert = StickKey.checkSignedCert(signed, certUnsigned)
        withContext(Dispatchers.IO) {
            StickKey.patchFor(image, StickKey.record(seed, cert))
        }
    } catch (e: CancellationException) {
        // Coroutine cancellation must propagate; without this rethrow, the generic catch below
        // would swallow it and return null.
        throw e
    } catch (e: Exception) {
        null
    }
}
