package net.midevio.sessions.app

import net.midevio.sessions.core.SignStatement

/** Pure parser for deep links that open the sign-verify screen. Accepts the app scheme
 *  `seq1sessions://sign/<id>`. */
object SignLinks {
    fun parse(uri: String): Shortcut.OpenSign? {
        // A URI holding no id, or more than one, yields null before the scheme is checked.
        val id = SignStatement.ids(uri.trim()).singleOrNull() ?: return null
        // Only the app scheme is accepted; any other URI produces null.
        val ok = uri.trim().startsWith("seq1sessions://sign/")
        return if (ok) Shortcut.OpenSign(id) else null
    }
}
