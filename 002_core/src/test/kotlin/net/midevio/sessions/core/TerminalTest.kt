/*
 * Checks TerminalSession's socket protocol against a mock server, and TerminalRenderer's split of
 * a screen into blocks. One session is taken through a REST snapshot, an init frame, a patch whose
 * hash matches, and one whose hash does not. That mismatch leads to a fresh token and socket, and
 * submit falls back to REST once the socket is gone. The renderer test covers markdown-like
 * markup, ANSI colour, and reuse of unchanged blocks between renders.
 */
package net.midevio.sessions.core

import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class TerminalTest {
    private val server = localServer()

    @AfterTest fun close() = server.close()

    /**
     * Frame text is base64 in data; extra is spliced in raw, so it must begin with a comma.
     */
    private fun frame(type: String, text: String, extra: String = "") =
        """{"type":"$type","data":"${b64(text.toByteArray())}"$extra}"""

    /**
     * A patch names the hex MD5 of the screen it should produce.
     */
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test fun `the socket feeds snapshot, full pane and patches, resyncs on a bad patch, and input without it goes by REST`() = runBlocking {
        server.answer(200, """{"token":"t1","snapshot":"snap"}""")
        server.socket(listOf(
            frame("init", "a\nb\nc"),
            frame("patch", "d", ""","drop":1,"keep":2,"n":1,"hash":"${md5("b\nc\nd")}""""),
            frame("patch", "e", ""","drop":0,"keep":3,"n":1,"hash":"0""""),
        ))
        server.answer(200, """{"token":"t2"}""")
        server.socket(listOf(frame("snapshot", "fresh")))
        // The empty 200 answers the REST send made after the stream ends.
        server.answer(200)

        val term = TerminalSession(server.api(), "s1")
        val screens = withTimeout(10_000) {
            term.screens().take(4).toList().also { term.submit("ls") }
        }
        assertEquals(listOf("snap", "a\nb\nc", "b\nc\nd", "fresh"), screens)
        assertEquals(json.parseToJsonElement("""{"session":"s1"}"""), server.takeRequest().jsonBody())
        assertEquals("/api/terminal/ws?session=s1&token=t1&patch=1", server.takeRequest().target)
        // Skips the second token request, made for the resync.
        server.takeRequest()
        assertEquals("/api/terminal/ws?session=s1&token=t2&patch=1", server.takeRequest().target)
        // after the flow ended the socket is down, so input went by REST
        val rest = server.takeRequest()
        assertEquals("/api/sessions/send", rest.target)
        assertEquals(json.parseToJsonElement("""{"session":"s1","prompt":"ls"}"""), rest.jsonBody())
    }

    @Test fun `an open socket carries input as raw text then Enter`() = runBlocking {
        val sent = LinkedBlockingQueue<String>()
        server.answer(200, """{"token":"t1"}""")
        server.socket(listOf(frame("init", "$ ")), sent::add)
        val term = TerminalSession(server.api(), "s1")
        val got = withTimeout(10_000) {
            // Submitting while the first screen is collected means the socket is open; two frames
            // are then awaited.
            term.screens().map { term.submit("ls"); List(2) { sent.poll(5, TimeUnit.SECONDS) } }.first()
        }
        assertEquals(listOf("""{"type":"raw","data":"ls"}""", """{"type":"keys","data":"Enter"}"""), got)
    }

    @Test fun `a screen renders into prose and technical blocks, and unchanged blocks are reused`() {
        // Expected blocks: the first ● paragraph and list, the ● Bash call with its ⎿ output, and
        // the bold Done? line, which also renders as technical.
        val screen = "● The fix is **in**:\n  - one `x`\n  - two\n\n● Bash(ls)\n  ⎿  \u001b[31merror: disk full\u001b[0m\n" +
            "\u001b[1mDone?\u001b[0m\n"
        val renderer = TerminalRenderer(TerminalPalette.dark)
        val blocks = renderer.render(screen)
        // lastRendered counts blocks built afresh by this call, all 3 here.
        assertEquals(3, renderer.lastRendered)

        val prose = assertIs<TermBlock.Prose>(blocks[0]).items
        val para = assertIs<ProseItem.Paragraph>(prose[0]).spans
        // The ** markers leave the text and make the span bold, and backticks likewise mark code.
        assertEquals("The fix is in:", para.joinToString("") { it.text })
        assertTrue(para.single { it.text == "in" }.style.bold)
        val list = assertIs<ProseItem.ListBlock>(prose[1])
        assertEquals(listOf("one x", "two"), list.items.map { item -> item.joinToString("") { it.text } })
        assertTrue(list.items[0].single { it.text == "x" }.style.code)

        val tool = assertIs<TermBlock.Technical>(blocks[1]).lines
        val error = assertIs<TermLine.Text>(tool[1]).spans.single { it.text == "error: disk full" }
        // ESC[31m is ANSI red, entry 1 of the palette's ANSI colours, and ESC[0m ends it.
        assertEquals(TerminalPalette.dark.ansi[1], error.style.color)
        assertTrue(assertIs<TermLine.Text>(assertIs<TermBlock.Technical>(blocks[2]).lines[0]).spans[0].style.bold)

        val again = renderer.render(screen.replace("Done?", "Done!"))
        // Only the changed last block is rebuilt; the first two come back as the very same
        // objects.
        assertEquals(1, renderer.lastRendered)
        assertSame(blocks[0], again[0])
        assertSame(blocks[1], again[1])
        // The one-shot TerminalRender.render gives blocks equal to the renderer's.
        assertEquals(again, TerminalRender.render(screen.replace("Done?", "Done!")))
    }
}
