package net.midevio.sessions.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.r4
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.SessionRules

/** Colour-code a card so the tiles read at a glance.
 *  * heal-* healer autonomous work: amber
 *  * pasn-* desks (and the legacy seq1 banner): violet
 *  * origin robin-inbox, the human's own channel: pink
 *  * Praxis-parked: orange, dim once resolved, bright while still pending
 *  * tasks: blue
 *  * anything else: near-neutral, teal on interaction. */
public fun toneFor(s: SessionEntry, isTask: Boolean): CardTone = when {
    s.name.startsWith("heal-") ->
        CardTone(Seq1.amber500.copy(alpha = 0.20f), Seq1.amber500.copy(alpha = 0.40f),
            Seq1.amber500.copy(alpha = 0.02f), Seq1.amber500.copy(alpha = 0.03f))
    // pasn-* desk orchestration (incl. the legacy seq1 banner) is VIOLET. Checked BEFORE the
    // inbox origin so desks seeded from the inbox wear it too.
    s.name.startsWith("pasn-") || s.name == "seq1" ->
        CardTone(Seq1.violet500.copy(alpha = 0.20f), Seq1.violet500.copy(alpha = 0.40f),
            Seq1.violet500.copy(alpha = 0.02f), Seq1.violet500.copy(alpha = 0.03f))
    // Anything launched from the human's inbox is PINK.
    s.origin == "robin-inbox" ->
        CardTone(Seq1.pink400.copy(alpha = 0.35f), Seq1.pink400.copy(alpha = 0.55f),
            Seq1.pink400.copy(alpha = 0.03f), Seq1.pink400.copy(alpha = 0.05f))
    // RESOLVED Praxis-parked: a DIM ORANGE, recognisably the parked lane, but subdued so it
    // no longer competes with the pending queue.
    SessionRules.isParkedResolved(s) ->
        CardTone(Seq1.orange400.copy(alpha = 0.12f), Seq1.orange400.copy(alpha = 0.30f),
            Seq1.orange400.copy(alpha = 0.01f), Seq1.orange400.copy(alpha = 0.02f))
    // PENDING Praxis-parked: BRIGHT ORANGE + heavy tint so it STANDS OUT.
    SessionRules.isParkedOrigin(s.origin) ->
        CardTone(Seq1.orange400.copy(alpha = 0.35f), Seq1.orange400.copy(alpha = 0.55f),
            Seq1.orange400.copy(alpha = 0.03f), Seq1.orange400.copy(alpha = 0.05f))
    // Task cards are BLUE.
    isTask ->
        CardTone(Seq1.blue500.copy(alpha = 0.20f), Seq1.blue500.copy(alpha = 0.40f),
            Seq1.blue500.copy(alpha = 0.02f), Seq1.blue500.copy(alpha = 0.03f))
    // Everything else (prod, greenfield, other actors) is near-neutral, teal on interaction.
    else ->
        CardTone(Seq1.display(0.10f), Seq1.teal(0.50f),
            Seq1.display(0.02f), Seq1.teal(0.03f))
}

/** Harness tag: OC for opencode, SH for shell, CL for claude (hairline badge). */
@Composable public fun HarnessTag(s: SessionEntry) {
    // A name starting with "opencode" counts as OC even when harness says something else.
    val oc = s.harness == "OC" || s.name.startsWith("opencode")
    // Any other harness value, including an unknown one, falls back to CL.
    val lbl = if (oc) "OC" else if (s.harness == "SH") "SH" else "CL"
    // Only OC gets teal text and border. SH and CL share the neutral display colours.
    Text(lbl, color = if (oc) Seq1.teal(0.7f) else Seq1.display(0.4f),
        style = mono(8, FontWeight.Bold, Track.widest),
        modifier = Modifier.border(1.dp, if (oc) Seq1.teal(0.3f) else Seq1.display(0.2f),
            r4).padding(horizontal = 4.dp, vertical = 1.dp))
}

/** Heal sessions (autonomous healer) are quiet amber. PASN-* sessions wear violet. */
public fun titleColour(s: SessionEntry): Color = when {
    s.name.startsWith("heal-") -> Seq1.amber400.copy(alpha = 0.8f)
    // Unlike toneFor, the bare "seq1" name gets no violet here. Only the pasn- prefix does.
    s.name.startsWith("pasn-") -> Seq1.violet400.copy(alpha = 0.8f)
    else -> Seq1.display
}

/** Human-driven chat heads: the claude-N sessions. */
public fun isHumanChat(s: SessionEntry): Boolean =
    SessionRules.isClaudeN(s.name)
