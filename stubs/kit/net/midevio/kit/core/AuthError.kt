// Stand-in for the kit's AuthError (net.midevio.kit.core), written from its callers: the ways an
// AuthClient login is refused (app/ui/PrincipalSession.kt, app/ui/RescueScreen.6.kt).
package net.midevio.kit.core

/** A login the server refused. */
sealed class AuthError(message: String) : Exception(message) {
    /** Refused with the server's [reason] code, e.g. "not_a_principal". [where] names the server in the message. */
    class Rejected(val reason: String, where: String = "the server") :
        AuthError("$where refused the sign-in: $reason")

    /** The server does not accept this [pubkey]. */
    class UnauthorisedPubkey(val pubkey: String, where: String = "the server") :
        AuthError("$where does not accept the key $pubkey")
}
