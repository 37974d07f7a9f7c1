package net.midevio.sessions.app

/**
 * Disaster-recovery deep links for the cosign and rescue screens; anything else is handed to
 * [SignLinks].
 */
object DrLinks {
    const val COSIGN = "seq1sessions://dr/cosign"
    const val RESCUE = "seq1sessions://dr/rescue"

    fun parse(uri: String): Shortcut? {
        val path = uri.trim().substringBefore('?').trimEnd('/')
        return when (path) {
            COSIGN -> Shortcut.OpenCosign
            RESCUE -> Shortcut.OpenRescue
            else -> SignLinks.parse(uri)   // falls back to the sign links
        }
    }
}
