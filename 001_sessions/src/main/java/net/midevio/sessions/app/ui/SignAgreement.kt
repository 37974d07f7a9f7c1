/*
 * Drafts an unsigned agreement event from the trimmed name and agreed flag, signs it with the
 * active session's signer and submits it, then stores the returned copy with the signature
 * attached or reports the failure.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import net.midevio.sessions.app.AppHost

internal suspend fun signAgreement(
    app: AppHost,
    name: MutableState<String>,
    agreed: MutableState<Boolean>,
    onSigned: () -> Unit,
    copy: MutableState<JsonObject?>,
    problem: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // With no active session this throws, and the failure branch reports it.
        val active = PrincipalSession.state.value ?: error("Signed out")
        val api = PrincipalSession.api(app)
        val unsigned = withContext(Dispatchers.IO) { api.agreementDraft(name.value.trim(), agreed.value) }
        val signed = active.signer.signEvent(unsigned)
        withContext(Dispatchers.IO) { api.agreementSign(signed) }
    }.onSuccess { res ->
        copy.value = res["copy"] as? JsonObject
        // Attach the signature (or an empty object) to the returned copy.
        copy.value = copy.value?.let { JsonObject(it + ("signature" to (res["signature"] ?: JsonObject(emptyMap())))) }
        onSigned()
    }.onFailure {
        problem.value = agreementProblem(it)
    }
    // Reset after either outcome, since runCatching turns thrown errors into a failure instead of
    // leaving early.
    busy.value = false
}
