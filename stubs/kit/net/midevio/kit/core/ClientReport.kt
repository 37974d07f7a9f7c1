// Stand-in for the kit's ClientReport (net.midevio.kit.core), written from its callers: an error report
// the client sends to the server (app/ui/PrincipalChatShell.kt, core/SessionsApi.kt, core/PrincipalChat.kt).
package net.midevio.kit.core

import kotlinx.serialization.Serializable

/** One client-side report: who sent it, its [level] ("error" …), the [message] and where it happened. */
@Serializable
data class ClientReport(
    val clientName: String,
    val level: String,
    val message: String,
    val screen: String? = null,
    val appVersion: String? = null,
    val deviceDescription: String? = null,
)
