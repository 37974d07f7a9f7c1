/*
 * Table tests for two deep-link parsers. GateLinks.parse turns gate links into OpenGate, and
 * DrLinks.parse turns dr links into cosign or rescue shortcuts and passes sign links on. Each case
 * pairs an input with an expected result by position, so the two lists must keep the same length
 * and order.
 */
package net.midevio.sessions.app

import kotlin.test.Test
import kotlin.test.assertEquals

class LinksTest {
    /**
     * A well-formed UUID. The dr test also uses an uppercased copy of it and a copy with one digit
     * changed throughout.
     */
    private val id = "0f8a2c4e-1b3d-4e5f-8a9b-0c1d2e3f4a5b"

    @Test fun `gate links give the id and the talk flag, and a bad id still opens the gates`() {
        // Read the lists in pairs. Spaces and a trailing slash around an 8-character id are
        // tolerated, and "talk" sets the flag even with a query after it. An unknown segment after
        // a valid id keeps the id but not the flag. A bad id or a bare gates link still opens the
        // gates with no id. Another host or scheme gives null.
        assertEquals(listOf(Shortcut.OpenGate("abcdef12"), Shortcut.OpenGate(id, talk = true), Shortcut.OpenGate(id),
            Shortcut.OpenGate(null), Shortcut.OpenGate(null), null, null),
            listOf(" seq1sessions://gates/abcdef12/ ", "seq1sessions://gates/$id/talk?x=1", "seq1sessions://gates/$id/other",
                "seq1sessions://gates/xyz/talk", "seq1sessions://gates", "seq1sessions://notes/abcdef12", "https://gates/abcdef12")
                .map(GateLinks::parse))
        // Round trip: the link built by talk(id) parses back with the talk flag set.
        assertEquals(Shortcut.OpenGate(id, talk = true), GateLinks.parse(GateLinks.talk(id)))
    }

    @Test fun `dr links open cosign and rescue and hand the rest to the sign links`() {
        // An uppercased UUID in a sign link still yields OpenSign with the lowercase id. An
        // unknown dr path, an https link, the short id "1234", and two links in one string each
        // give null.
        assertEquals(listOf(Shortcut.OpenCosign, Shortcut.OpenRescue, Shortcut.OpenSign(id), null, null, null, null),
            listOf("seq1sessions://dr/cosign/", "seq1sessions://dr/rescue?from=push", "seq1sessions://sign/${id.uppercase()}",
                "seq1sessions://dr/other", "https://example.com/sign/$id", "seq1sessions://sign/1234",
                "seq1sessions://sign/$id seq1sessions://sign/${id.replace('0', '1')}").map(DrLinks::parse))
    }
}
