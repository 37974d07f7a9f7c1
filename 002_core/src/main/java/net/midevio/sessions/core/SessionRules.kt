/*
 * Classifies session entries by name and registry origin, then uses that kind to decide visibility
 * against the user's prefs, to order lists and to build titles and age labels. kind() feeds
 * visible(), and sort() relies on the private tier, num and compareSessions helpers. No state is
 * kept between calls.
 */
package net.midevio.sessions.core

import java.time.Instant

/**
 * Session classification, visibility, ordering and display helpers.
 */
object SessionRules {
    /**
     * Matches claude or opencode followed only by digits, such as "claude3" or "opencode12", but
     * not "claude" or "claude-3".
     */
    private val HUMAN = Regex("^(claude|opencode)\\d+$")
    private val CLAUDE_N = Regex("^claude\\d+$")
    private val ORPHAN_CLOSABLE =
        Regex("^(heal-.+|intel-.+|refactor-claude-md-.+)$")

    fun isHuman(name: String) = HUMAN.matches(name)
    fun isClaudeN(name: String) = CLAUDE_N.matches(name)
    /**
     * The name-only check allows only HUMAN names; the SessionEntry overload also allows orphan
     * shells.
     */
    fun canKillRemotely(name: String) = isHuman(name)

    /**
     * An orphan shell needs both harness "SH" and a heal-, intel- or refactor-claude-md- name.
     */
    fun isOrphanShell(s: SessionEntry) =
        s.harness == "SH" && ORPHAN_CLOSABLE.matches(s.name)

    fun canKillRemotely(s: SessionEntry) = canKillRemotely(s.name) || isOrphanShell(s)

    fun isParkedOrigin(origin: String?) =
        origin == "parked-task" || origin == "parked-task-resolved"

    fun isParkedResolved(s: SessionEntry) = s.origin == "parked-task-resolved"

    /**
     * Canonical kind. heal- and pasn-/seq1 names are decided by name first;
     * otherwise the registry `origin` (inbox, parked) outranks the intel-/chat-bt-
     * name prefixes, and the remaining names are HUMAN or OTHER.
     */
    fun kind(s: SessionEntry): SessionKind {
        // The order of checks decides overlaps: a heal- name is HEAL even with a sam-inbox origin,
        // and an intel- name with a parked origin is PARKED, not INTEL.
        if (s.name.startsWith("heal-")) return SessionKind.HEAL
        if (s.name.startsWith("pasn-") || s.name == "seq1") return SessionKind.PASN
        if (s.origin == "sam-inbox") return SessionKind.INBOX
        if (isParkedOrigin(s.origin)) return SessionKind.PARKED
        if (s.name.startsWith("intel-") || s.name.startsWith("chat-bt-")) return SessionKind.INTEL
        if (isHuman(s.name)) return SessionKind.HUMAN
        return SessionKind.OTHER
    }

    fun visible(s: SessionEntry, p: SessionPrefs): Boolean {
        // These names stay hidden whatever their kind and whatever the prefs say.
        if (s.name == "account-mgr" || s.name == "emergency" || s.name.startsWith("canary-")) return false
        return when (kind(s)) {
            SessionKind.HEAL -> p.showHealSessions
            SessionKind.INBOX -> p.showInboxSessions
            SessionKind.PARKED -> p.showParkedSessions
            // INTEL has no pref, so it is always hidden.
            SessionKind.INTEL -> false
            SessionKind.PASN -> p.showPasnSessions
            SessionKind.OTHER -> true
            SessionKind.HUMAN -> true
        }
    }

    fun sort(
        sessions: List<SessionEntry>,
        sortOrder: String,
        lastSent: Map<String, Long>,
        newSession: String?,
    ): List<SessionEntry> = sessions.sortedWith { a, b -> compareSessions(sortOrder, lastSent, newSession, a, b) }

    /**
     * An unparsable timestamp gives "". A future timestamp clamps to "0s ago". For example, 5000 s
     * gives 5000/3600 = "1h ago".
     */
    fun timeAgo(createdIso: String, nowMs: Long): String {
        val ts = runCatching { Instant.parse(createdIso).toEpochMilli() }.getOrElse { return "" }
        val s = ((nowMs - ts) / 1000).coerceAtLeast(0)
        return when {
            s < 60 -> "${s}s ago"
            s < 3600 -> "${s / 60}m ago"
            s < 86400 -> "${s / 3600}h ago"
            else -> "${s / 86400}d ago"
        }
    }

    /** heal-/pasn- names get a prefixed form; otherwise a non-blank label, else the raw name. */
    fun title(s: SessionEntry, label: String?): String = when {
        s.name.startsWith("heal-") -> "healer:" + s.name.removePrefix("heal-")
        s.name.startsWith("pasn-") -> "pasn:" + s.name.removePrefix("pasn-")
        !label.isNullOrBlank() -> label
        else -> s.name
    }

    /** Copyable mosh attach one-liner. */
    fun moshCommand(s: SessionEntry): String =
        if (s.isHerdr) "mosh seq1 -- herdr session attach ${s.name}"
        else "mosh seq1 -- tmux attach -t ${s.name}"

    /**
     * Lower tiers sort first: the new session, then ordinary names, then pasn-/seq1, then heal-.
     */
    private fun tier(newSession: String?, s: SessionEntry): Int = when {
        s.name == newSession -> 0
        s.name.startsWith("heal-") -> 3
        s.name.startsWith("pasn-") || s.name == "seq1" -> 2
        else -> 1
    }

    /**
     * "claude12" gives 12. A digit run too long for Int gives null, so that name is treated as
     * having no number.
     */
    private fun num(s: SessionEntry): Int? =
        if (isClaudeN(s.name)) s.name.removePrefix("claude").toIntOrNull() else null

    private fun compareSessions(
        sortOrder: String,
        lastSent: Map<String, Long>,
        newSession: String?,
        a: SessionEntry,
        b: SessionEntry,
    ): Int {
        val ta = tier(newSession, a)
        val tb = tier(newSession, b)
        if (ta != tb) return ta - tb
        // Only tier 1 gets the extra keys. "recent" puts the largest lastSent first, counting a
        // missing entry as 0. Any other order puts claudeN names first in numeric order (claude2
        // before claude10), ahead of other names. Ties fall through to created.
        if (ta == 1) {
            if (sortOrder == "recent") {
                val c = (lastSent[b.name] ?: 0L).compareTo(lastSent[a.name] ?: 0L)
                if (c != 0) return c
            } else {
                val na = num(a)
                val nb = num(b)
                if (na != null && nb != null && na != nb) return na - nb
                if (na != null && nb == null) return -1
                if (na == null && nb != null) return 1
            }
        }
        // created is compared as a plain string, so this order is lexical.
        return a.created.compareTo(b.created)
    }
}
