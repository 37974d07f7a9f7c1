/*
 * Tests RestoreImage.refresh, which fetches a pointer, a manifest and an image from a local
 * server, each with detached signatures. The image is kept only if every check against the given
 * root key passes. Each tampered set must throw Untrusted and leave nothing held. The good set
 * must return Updated, after which verifyCached returns a file with the same bytes.
 */
package net.midevio.sessions.app.recover

import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import net.midevio.sessions.app.ui.RecoverKeys
import net.midevio.sessions.app.ui.RecoverLocal
import net.midevio.sessions.app.ui.RecoverTestHost
import net.midevio.sessions.app.ui.restoreImageFiles
import net.midevio.sessions.app.ui.serve

/** Restore-image download: nothing is held unless the pointer, the manifest and the co-signature verify. */
class RestoreImageTest {
    private val host = RecoverTestHost(RecoverLocal(), Files.createTempDirectory("restore").toFile())
    private val base = host.local.url("/dr/restore-image/")
    /**
     * 300 000 bytes repeating 0 to 250, so a truncated or reordered copy would not match.
     */
    private val image = ByteArray(300_000) { (it % 251).toByte() }

    @AfterTest fun close() = host.close()

    /**
     * Serves the given files under the base path, then runs one refresh against them.
     */
    private fun refresh(files: Map<String, ByteArray>): RestoreImage.Outcome {
        host.local.serve("/dr/restore-image/", files)
        return RestoreImage.refresh(host.storageDir, host.http, host.identityPubkey, base, RecoverKeys.rootPub)
    }

    @Test fun `a restore image whose manifest or signature is wrong is refused, the signed one is held`() {
        val good = restoreImageFiles(image)
        // A 32-byte key that differs from the root key, used to make signatures that must fail.
        val otherKey = ByteArray(32) { 9 }
        val manifest = good.getValue("manifest.json")
        // the manifest signed by another key; the pointer signed by another key
        assertFailsWith<RestoreImage.Untrusted> { refresh(good + ("manifest.json.sig" to RecoverKeys.sig(manifest, otherKey))) }
        assertFailsWith<RestoreImage.Untrusted> {
            refresh(good + ("current.json.sig" to RecoverKeys.sig(good.getValue("current.json"), otherKey)))
        }
        // a manifest, signed by the root, that names another image than the pointer
        val otherImage = String(manifest).replace(RecoverKeys.sha256(image), "0".repeat(64)).toByteArray()
        assertFailsWith<RestoreImage.Untrusted> {
            refresh(good + ("manifest.json" to otherImage) + ("manifest.json.sig" to RecoverKeys.sig(otherImage)))
        }
        // After three refusals, nothing has been kept.
        assertNull(RestoreImage.held(host.storageDir, host.identityPubkey, RecoverKeys.rootPub))

        assertIs<RestoreImage.Outcome.Updated>(refresh(good))
        // The !! fails the test if the good image was not cached.
        val cached = RestoreImage.verifyCached(host.storageDir, host.identityPubkey, RecoverKeys.rootPub)!!
        assertContentEquals(image, cached.file.readBytes())
    }
}
