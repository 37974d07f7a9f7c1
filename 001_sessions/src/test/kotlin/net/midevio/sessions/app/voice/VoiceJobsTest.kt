/*
 * Tests the voice features end to end against a LocalServerHost: the launcher spawning a session,
 * mic recordings saved as Ogg Opus, dictation transcripts queued to chat, and which failures keep
 * or drop a recording. Each test scripts HTTP replies with routes.on, starts a flow through
 * Recorder or LaunchController, then waits on state flows with await and checks the requests the
 * host recorded. LaunchController, VoiceActions, Recordings, ChatOutbox and Outbox are objects
 * shared across tests, so fresh resets them before each test and close undoes the one setting a
 * test changes.
 */
package net.midevio.sessions.app.voice

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.lifecycle.ViewModelStore
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.midevio.sessions.app.ChatOutbox
import net.midevio.sessions.app.LocalServerHost
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.ui.RecordingRow
import net.midevio.sessions.core.jsonBody

@OptIn(ExperimentalTestApi::class)
class VoiceJobsTest {
    private val host = LocalServerHost().install()
    private val routes = host.routes
    private val store = ViewModelStore()
    /** Made on first use, so the tests that need no view model run without one. */
    private val vm by lazy { store.getOrPut("vm") { SessionsViewModel(host) } }

    /**
     * These objects outlive a test instance, so without this reset a toast, a listed recording or
     * a queued chat item from one test would show up in the next.
     */
    @BeforeTest fun fresh() {
        LaunchController.resetForTest()
        VoiceActions.showToast(null)
        Recordings.refresh()
        ChatOutbox.load()
    }

    @AfterTest fun close() {
        // Puts back the default poll interval, since the 409 test lowers it to 10 ms.
        Outbox.pollMs = 3_000L
        store.clear()
        host.close()
    }

    /**
     * first returns the first value matching [what]; the 10 s timeout makes a missing event fail
     * the test instead of hanging it.
     */
    private suspend fun <T> Flow<T>.await(what: (T) -> Boolean): T = withTimeout(10_000) { first(what) }

    /** A take to deliver: over the 500-byte floor, and its bytes recognisable on the wire. */
    private fun take() = File(host.storageDir, "take.ogg").apply { writeBytes(ByteArray(600) { it.toByte() }) }

    /**
     * Skips the microphone: it hands delivery a freshly written take, as if a recording for
     * [purpose] had just stopped.
     */
    private suspend fun stopped(purpose: Purpose, target: String? = null) =
        Recorder.deliver(ActiveRecording(purpose, target, System.currentTimeMillis()), take(), "audio/ogg", 3_000)

    /** The voice outbox's upload legs answer; [launch] are the replies to POST /api/voice-launch. */
    private fun launchRoutes(vararg launch: Pair<Int, String>) {
        host.hasIdentity = true
        // uploadUrl points back at this host, so the upload's PUT lands on the route registered
        // below.
        routes.on("GET /api/voice-presign",
            200 to """{"uploadUrl":"${host.apiBase}/r2/put","publicUrl":"https://r2.example/v1","key":"v1","rid":"r"}""")
        routes.on("PUT /r2/put", 200 to "")
        // Several pairs answer successive calls in order; the 409 test relies on two 409s and then
        // a 200.
        routes.on("POST /api/voice-launch", *launch)
    }

    @Test fun `a tap on the launcher spawns a session and the view model selects it`() = runBlocking {
        routes.on("POST /api/sessions", 200 to """{"session":"herder3"}""")
        val selected = vm.selected // the view model is there before the launch
        LaunchController.press()
        LaunchController.release()
        selected.await { it == "herder3" }
        VoiceActions.fabPhase.await { it == FabPhase.DONE }
        // The spawn request's body must name the sonnet model.
        assertTrue("model=sonnet" in routes.await("POST /api/sessions").single().body!!.utf8())
    }

    @Test fun `a recording from the mic is written as Ogg Opus and listed`() = runBlocking {
        Recorder.start(Purpose.RECORD)
        Recorder.level.await { it > 0f } // a few frames are in
        Recorder.stop()
        val r = Recordings.items.await { it.isNotEmpty() }.single()
        val bytes = Recordings.audioFile(r).readBytes()
        assertEquals("audio/ogg", r.mimeType)
        assertEquals("OggS", String(bytes, 0, 4, Charsets.ISO_8859_1))
        // An Ogg page header is 27 bytes plus one segment-table byte for a one-segment first page,
        // so the Opus ID header starts at byte 28.
        assertEquals("OpusHead", String(bytes, 28, 8, Charsets.ISO_8859_1))
    }

    @Test fun `dictation's transcript is queued to that session's chat`() = runBlocking {
        routes.on("POST /api/transcribe", 200 to """{"text":"ship it"}""")
        stopped(Purpose.DICTATE, "claude2")
        // take() rewrites the same 600 bytes, so they must equal what the transcribe call carried.
        assertContentEquals(take().readBytes(), routes.await("POST /api/transcribe").single().body!!.toByteArray())
        assertEquals(listOf("claude2" to "ship it"), ChatOutbox.items.value.map { it.session to it.text })
    }

    @Test fun `nothing heard keeps nothing, while a failed dictation stays in Recordings`() = runBlocking {
        // The first dictation gets 422 (nothing heard), the second 400 (a real failure).
        routes.on("POST /api/transcribe", 422 to """{"error":"empty transcript"}""", 400 to """{"error":"bad"}""")
        stopped(Purpose.DICTATE, "claude2")
        assertEquals(VoiceActions.NOTHING_HEARD_MESSAGE, VoiceActions.toast.value)
        assertTrue(Recordings.items.value.isEmpty())

        // Run on appScope because this call suspends while its chip shows; the test waits on the
        // toast instead.
        host.appScope.launch { stopped(Purpose.DICTATE, "claude2") } // holds its error chip 2.5 s
        VoiceActions.toast.await { it?.endsWith("(saved to Recordings)") == true }
        assertEquals(1, Recordings.items.value.size)
        assertTrue(ChatOutbox.items.value.isEmpty())
    }

    @Test fun `a launch that hears nothing drops its recording, a refused one keeps it`() = runBlocking {
        launchRoutes(422 to """{"error":"unusable audio: empty transcript"}""", 400 to """{"error":"no"}""")
        stopped(Purpose.LAUNCH)
        VoiceActions.toast.await { it == "Nothing heard, try again" }
        assertTrue(Recordings.items.value.isEmpty())

        stopped(Purpose.LAUNCH)
        VoiceActions.toast.await { it?.startsWith("Launch failed") == true }
        assertEquals(1, Recordings.items.value.size)
        // A refused launch is not kept for retry.
        assertTrue(Outbox.pending().isEmpty())
    }

    @Test fun `a launch answered 409 is polled with the same rid until its session comes`() = runBlocking {
        // A 10 ms poll keeps the three tries quick.
        Outbox.pollMs = 10
        launchRoutes(409 to "{}", 409 to "{}", 200 to """{"session":"claude9"}""")
        stopped(Purpose.LAUNCH)
        VoiceActions.launched.await { it == "claude9" }
        val tries = routes.await("POST /api/voice-launch", 3).map { it.jsonBody() }
        // All three bodies are identical, so every retry reused the first rid.
        assertEquals(1, tries.toSet().size)
        assertTrue(Outbox.pending().isEmpty())
        // Once its session comes, the recording is not kept.
        assertTrue(Recordings.items.value.isEmpty())
    }

    @Test fun `a scrub on a recording's waveform seeks to where the button came up, and a later move changes nothing`() {
        val seeks = mutableListOf<Float>()
        runComposeUiTest {
            setContent {
                // The last lambda receives each seek position x; the other arguments are left
                // empty or false.
                RecordingRow(vm, LocalRecording("r1", "audio/ogg", 4_000, 0), false, {}, null, null, { false }, { x, _ -> seeks += x })
            }
            // Pressed at 0.2, dragged through 0.5 to 0.75, released, then moved to 0.1: a single
            // seek at 0.75 shows nothing seeks on press, mid-drag or after release.
            onNodeWithContentDescription("Waveform").performMouseInput {
                moveTo(Offset(width * 0.2f, centerY))
                press()
                moveTo(Offset(width * 0.5f, centerY))
                moveTo(Offset(width * 0.75f, centerY))
                release()
                moveTo(Offset(width * 0.1f, centerY))
            }
            waitForIdle()
            assertEquals(0.75f, seeks.single(), 0.01f)
        }
    }
}
