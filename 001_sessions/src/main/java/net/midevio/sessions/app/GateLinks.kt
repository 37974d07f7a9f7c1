package net.midevio.sessions.app

/**
 * Gate deep links: seq1sessions://gates/<id> and seq1sessions://gates/<id>/talk.
 */
object GateLinks {
    // Accepts hex digits and dashes, 8 to 64 characters.
    private val idRe = Regex("^[0-9a-fA-F-]{8,64}$")

    /** null unless [uri] is a gate address; the id is null when the segment isn't a valid id;
     * talk is true for `gates/<id>/talk`. */
    fun parse(uri: String): Shortcut.OpenGate? {
        // removePrefix returns the input unchanged when the prefix is absent, so takeIf rejects
        // any string without the scheme.
        val rest = uri.trim().removePrefix("seq1sessions://").takeIf { it != uri.trim() } ?: return null
        val path = rest.substringBefore('?').trim('/')
        val segs = path.split('/')
        if (segs.firstOrNull() != "gates") return null
        val id = segs.getOrNull(1)?.takeIf { idRe.matches(it) }
        // A bad or missing id still yields OpenGate(null, false); talk is set only alongside a
        // valid id.
        return Shortcut.OpenGate(id, id != null && segs.getOrNull(2) == "talk")
    }

    /** The talk link for one gate. */
    fun talk(id: String): String = "seq1sessions://gates/$id/talk"
}
