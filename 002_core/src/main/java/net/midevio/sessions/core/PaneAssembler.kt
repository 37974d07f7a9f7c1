package net.midevio.sessions.core

import java.security.MessageDigest

/**
 * Holds one pane's current text and applies a {drop, keep, n, added} patch against it.
 * `current` starts null, so a patch arriving before any full baseline is refused (returns
 * null) rather than building a wrong pane.
 */
class PaneAssembler {
    private var current: String? = null

    fun full(text: String): String {
        current = text
        return text
    }

    /** Returns the new text, or null if the patch can't be applied. */
    fun patch(drop: Int, keep: Int, n: Int, tail: String, hash: String?): String? {
        val cur = current ?: return null // no full baseline yet -> refuse
        val old = cur.split('\n') // 'a\n' -> ['a',''], '' -> [''] -> 1 line
        if (drop < 0 || keep < 0 || n < 0 || drop + keep > old.size) return null
        // Splitting "" yields one empty line, so n == 0 must map to no lines explicitly.
        val added = if (n == 0) emptyList() else tail.split('\n')
        if (added.size != n) return null
        // E.g. lines a,b,c with drop 1, keep 2, tail "d" give "b\nc\nd".
        val text = (old.subList(drop, drop + keep) + added).joinToString("\n")
        // Only verify the integrity hash when one is present.
        if (hash != null && md5(text) != hash) return null
        // Stored only after every check passes, so a refused patch keeps the old baseline.
        current = text
        return text
    }

    private fun md5(s: String): String {
        val md = MessageDigest.getInstance("MD5")
        return md.digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { b -> "%02x".format(b) }
    }
}
