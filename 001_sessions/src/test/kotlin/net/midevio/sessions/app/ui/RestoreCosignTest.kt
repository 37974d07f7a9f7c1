/*
 * Covers co-signing a new restore image. The first test runs the steps by hand. It fetches the
 * pending request through SessionsApi and checks it with RestoreCosign.check against the manifest
 * bytes and the root's signature. It then signs the unsigned event with the host's identity and
 * posts it with submitCosign. The second test shows RestoreCosignScreen and checks that a request
 * naming another manifest hash fails after the manifest is fetched, with nothing posted.
 */
package net.midevio.sessions.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.jsonBody

/** Co-signing a new restore image: fetch the request, check the manifest, sign, post. */
@OptIn(ExperimentalTestApi::class)
class RestoreCosignTest {
    private val host = RecoverTestHost(RecoverLocal(), Files.createTempDirectory("cosign").toFile())
    /**
     * One set of v2 image files signed by the root key, shared by both tests.
     */
    private val files = restoreImageFiles(ByteArray(1000) { 1 }, version = "v2")
    private val manifest = files.getValue("manifest.json")

    @AfterTest fun close() = host.close()

    /** The box's co-sign request for [manifestSha] (the served manifest's unless given). */
    private fun pending(manifestSha: String = RecoverKeys.sha256(manifest)) = host.local.answer(
        "GET /api/dr/restore-image/cosign",
        """{"pending":{"version":"v2","manifest_url":"https://media.vendor.example/dr/restore-image/manifest.json",""" +
            """"manifest_sha256":"$manifestSha","image_sha256":"${RecoverKeys.sha256(ByteArray(1000) { 1 })}",""" +
            """"unsigned_event":{"kind":${RestoreImage.COSIGN_KIND},"created_at":1767225600,"content":"",""" +
            """"tags":[["purpose","${RestoreImage.COSIGN_PURPOSE}"],["x","$manifestSha"]]}}}""",
    )

    @Test fun `a checked co-sign request is signed and the signed event posted`() = runBlocking {
        pending()
        host.local.answer("POST /api/dr/restore-image/cosign", """{"ok":true}""")
        val api = SessionsApi(host.apiBase, host.http) { host.authToken() }
        val ready = RestoreCosign.check(
            api.cosignPending()!!, manifest, files.getValue("manifest.json.sig"), host.identityPubkey, RecoverKeys.rootPub,
        )
        val signed = host.signEvent(ready.unsigned)
        submitCosign(api, signed)

        val post = host.local.requests("POST /api/dr/restore-image/cosign").single()
        // The post uses the host's API session, api-tok, not the relay's relay-tok.
        assertEquals("api-tok", post.headers["x-session-token"])
        val event = post.jsonBody().jsonObject.getValue("event").jsonPrimitive.content
        // The event is posted as a JSON string holding exactly the text that was signed.
        assertEquals(signed, event)
        // what was posted is a co-signature by this identity over exactly that manifest
        RestoreImage.verifyCosign(event.toByteArray(), manifest, RecoverKeys.nostrPub)
    }

    @Test fun `the screen refuses a manifest the box did not ask to co-sign`() = runComposeUiTest {
        host.local.serve("/dr/restore-image/", files)
        pending(manifestSha = "ab".repeat(32))
        setContent { RestoreCosignScreen(host, wide = false, onDone = {}) }
        waitUntilExactlyOneExists(hasTestTag("cosign-failed"), 10_000)
        onNodeWithTag("cosign-failed").assertTextContains("Do not co-sign", substring = true)
        // The manifest was fetched, so the refusal comes from comparing it with the request, not
        // from a failed download.
        assertTrue(host.local.requests("GET /dr/restore-image/manifest.json").isNotEmpty())
        assertTrue(host.local.requests("POST /api/dr/restore-image/cosign").isEmpty())
    }
}
