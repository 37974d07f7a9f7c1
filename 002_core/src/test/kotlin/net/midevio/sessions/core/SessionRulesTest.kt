/*
 * Pins SessionRules' pure helpers. These cover how a SessionEntry's name and origin choose a
 * SessionKind, which entries a SessionPrefs shows, the numeric and recent sort modes, titles, and
 * relative ages.
 */
package net.midevio.sessions.core

import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals

class SessionRulesTest {
    @Test fun `kind goes by name before origin, and visibility follows the prefs with fixed exceptions`() {
        val s = listOf(
            SessionEntry("heal-x", origin = "sam-inbox"), SessionEntry("seq1"), SessionEntry("intel-1", origin = "sam-inbox"),
            SessionEntry("chat-bt-2", origin = "parked-task-resolved"), SessionEntry("chat-bt-3"), SessionEntry("claude7"),
            SessionEntry("opencode2x"), SessionEntry("canary-1"),
        )
        // heal-x stays HEAL despite its inbox origin, while intel-1 takes INBOX from its origin.
        // chat-bt-2 is PARKED by origin, chat-bt-3 with none is INTEL, and seq1 is PASN.
        assertEquals(listOf(SessionKind.HEAL, SessionKind.PASN, SessionKind.INBOX, SessionKind.PARKED, SessionKind.INTEL,
            SessionKind.HUMAN, SessionKind.OTHER, SessionKind.OTHER), s.map(SessionRules::kind))
        // With default prefs opencode2x shows but canary-1 does not, though both are OTHER, so
        // visibility is not by kind alone.
        assertEquals(listOf("seq1", "intel-1", "chat-bt-2", "claude7", "opencode2x"),
            s.filter { SessionRules.visible(it, SessionPrefs()) }.map { it.name })
        // Turning intel on still hides chat-bt-3, and turning inbox and parked off hides intel-1
        // and chat-bt-2.
        assertEquals(listOf("heal-x", "claude7", "opencode2x"), s.filter {
            SessionRules.visible(it, SessionPrefs(showHealSessions = true, showIntelSessions = true, showPasnSessions = false,
                showInboxSessions = false, showParkedSessions = false))
        }.map { it.name })
    }

    @Test fun `sessions sort new first, then by number or last sent, then pasn, then healers`() {
        val s = listOf("heal-a", "pasn-b", "claude10", "zed", "claude2", "opencode1", "claude5")
            .mapIndexed { i, n -> SessionEntry(n, created = "2026-01-0${9 - i}") }
        // claude5, passed as the new session, leads. The other claude numbers go up by value, 2
        // before 10 unlike text order, then opencode1 and zed, with pasn and healer last.
        assertEquals(listOf("claude5", "claude2", "claude10", "opencode1", "zed", "pasn-b", "heal-a"),
            SessionRules.sort(s, "numeric", emptyMap(), "claude5").map { it.name })
        // Higher last-sent values lead, zed (9) before claude2 (3). The unsent claude5, opencode1
        // and claude10 follow in rising creation order.
        assertEquals(listOf("zed", "claude2", "claude5", "opencode1", "claude10", "pasn-b", "heal-a"),
            // Unsent ones fall back to creation order.
            SessionRules.sort(s, "recent", mapOf("zed" to 9, "claude2" to 3), null).map { it.name })
        // Only claude and digits is numbered: a bare number sorts with the other names.
        assertEquals(listOf("claude2", "claude10", "7"),
            SessionRules.sort(listOf("7", "claude10", "claude2").map(::SessionEntry), "numeric", emptyMap(), null).map { it.name })
    }

    @Test fun `titles and ages`() {
        // heal- and pasn- names get a fixed prefixed title that ignores the label, and a blank
        // label falls back to the name.
        assertEquals(listOf("healer:x", "pasn:y", "My label", "claude1"), listOf(
            SessionRules.title(SessionEntry("heal-x"), "label"), SessionRules.title(SessionEntry("pasn-y"), null),
            SessionRules.title(SessionEntry("claude1"), "My label"), SessionRules.title(SessionEntry("claude1"), " "),
        ))
        val t = Instant.parse("2026-03-10T12:00:00Z")
        // A future time reads 0s ago, 3700 s rounds down to 1h, and an unparsable stamp gives an
        // empty string.
        assertEquals(listOf("0s ago", "59s ago", "1h ago", "2d ago", ""), listOf(
            t.plusSeconds(5), t.minusSeconds(59), t.minusSeconds(3700), t.minusSeconds(2 * 86400 + 1),
        ).map { SessionRules.timeAgo(it.toString(), t.toEpochMilli()) } + SessionRules.timeAgo("soon", 0))
    }
}
