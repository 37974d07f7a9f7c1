/*
 * Tests the voice outbox: a recorded launch is encrypted, uploaded to a presigned URL and then
 * announced to the server, and a delivery that keeps failing is dropped once it is too old. Both
 * tests talk to a LocalServerHost whose routes record every request. The upload URL points back at
 * that host, so the PUT is recorded too. The first test opens the uploaded bytes with the key sent
 * in the launch call to show they are the audio. The second calls Outbox.add, save and deliver
 * directly to reach the age limit.
 */
package net.midevio.sessions.app.voice

import java.io.File
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.midevio.sessions.app.LocalServerHost
import net.midevio.sessions.core.jsonBody

class OutboxTest {
    private val host = LocalServerHost().install().apply { hasIdentity = true }
    private val audio = Random.nextBytes(4096)

    @AfterTest fun close() = host.close()

    private fun recorded() = File(host.storageDir, "take.ogg").apply { writeBytes(audio) }

    @Test fun `a voice launch is sealed, PUT to the presigned URL, then launched, and leaves the outbox`() = runBlocking {
        host.routes.on("GET /api/voice-presign",
            200 to """{"uploadUrl":"${host.apiBase}/r2/put/1","publicUrl":"https://pub.example/1","key":"k","rid":"r"}""")
        host.routes.on("PUT /r2/put/1", 200 to "")
        host.routes.on("POST /api/voice-launch", 200 to """{"session":"claude41"}""")
        VoiceActions.onRecorded(ActiveRecording(Purpose.LAUNCH, null, System.currentTimeMillis()), recorded(), "audio/ogg", 3_000)
        // The launch's own pass and this one take turns, so once this returns the item has been sent once.
        Outbox.deliver()

        assertEquals(listOf("GET /api/voice-presign", "PUT /r2/put/1", "POST /api/voice-launch"),
            host.routes.seen.map { "${it.method} ${it.url.encodedPath}" })
        val (presign, put, launch) = host.routes.seen
        assertEquals(listOf("sessions", "launch"), listOf("scope", "target").map { presign.url.queryParameter(it) })
        val body = launch.jsonBody().jsonObject.mapValues { it.value.jsonPrimitive.content }
        assertEquals("https://pub.example/1", body["publicUrl"])
        assertEquals(presign.url.queryParameter("rid"), body["rid"])
        // The decryption below implies this layout: a 12-byte IV, then the ciphertext with its
        // 16-byte tag. So 4096 audio bytes seal to 4124.
        val sealed = put.body!!.toByteArray()
        // The key comes from the launch body's keyB64, not from anything in the upload.
        val key = SecretKeySpec(Base64.getDecoder().decode(body["keyB64"]), "AES")
        val open = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed, 0, 12))
        }.doFinal(sealed, 12, sealed.size - 12)
        assertContentEquals(audio, open)

        // After success nothing remains: no pending entry, no file in the outbox folder and no
        // listed recording.
        assertEquals(emptyList(), Outbox.pending())
        assertEquals(emptyList(), File(host.storageDir, "outbox").list()!!.toList())
        assertEquals(emptyList(), Recordings.items.value)
        assertEquals("claude41", withTimeout(5_000) { VoiceActions.launched.first { it == "claude41" } })
    }

    @Test fun `a launch the server refuses for now stays queued, and past 30 minutes it is dropped`() = runBlocking {
        host.routes.on("GET /api/voice-presign", 401 to "expired")
        val now = System.currentTimeMillis()
        Outbox.add(OutboxItem("rid1", "launch", "a2V5", now, 3), audio)
        // add starts a delivery in appScope. Joining the scope's current children waits for that
        // attempt to finish.
        host.appScope.coroutineContext.job.children.toList().joinAll()

        val kept = Outbox.pending().single()
        // The refused try counts as one attempt, and the payload file stays for a retry.
        assertEquals(1, kept.attempts)
        assertTrue(kept.lastError!!.contains("401"))
        assertTrue(Outbox.payloadFile("rid1").exists())

        // Pushes createdAt one millisecond past MAX_AGE_MS, so the next deliver finds the item too
        // old.
        Outbox.save(kept.copy(createdAt = now - Outbox.MAX_AGE_MS - 1))
        assertFalse(Outbox.deliver())
        // Still one request: the expired item is dropped without another presign call.
        assertEquals(1, host.routes.seen.size)
        assertEquals(emptyList(), Outbox.pending())
        assertFalse(Outbox.payloadFile("rid1").exists())
        assertTrue(VoiceActions.toast.value!!.startsWith("A voice launch didn't go through and was dropped"))
    }
}
