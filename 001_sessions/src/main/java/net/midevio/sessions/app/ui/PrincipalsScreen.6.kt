package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Explains a failed space setup in plain words. */
fun spaceProblem(e: Throwable): String {
    // A null message becomes empty, matches no code and gives the generic text with nothing after
    // the colon.
    val message = e.message.orEmpty()
    return when {
        // Checks run in order, so a message holding several codes gets the first match.
        message.contains("agreement_unsigned") ->
            "They have not signed the agreement yet. Ask them to open Sessions and sign it first."
        message.contains("no_live_chat_grant") ->
            "Give them chat access first (Friend, or Developer), then set up their space."
        message.contains("already_has_environment") ->
            "They already have a chat space."
        message.contains("not_a_principal") ->
            "Save this person first."
        else -> "Could not set it up: ${message.take(160)}"
    }
}

private suspend fun load(
        api: net.midevio.sessions.core.SessionsApi,
        people: MutableState<People>,
        loadProblem: MutableState<String?>,
) {
    // Fetch and parse off the main thread.
    runCatching { withContext(Dispatchers.IO) { parsePeople(api.principals()) } }
            .onSuccess {
                // On failure this is skipped, so the last loaded list stays on screen under the
                // error.
                people.value = it
                loadProblem.value = null
            }
            .onFailure { error ->
                loadProblem.value =
                        "Could not load people: ${error.message ?: "no answer"}. Tap REFRESH."
            }
}

@Composable
private fun RowScope.RecoverHeaderActions(
        scope: kotlinx.coroutines.CoroutineScope,
        api: net.midevio.sessions.core.SessionsApi,
        people: MutableState<People>,
        loadProblem: MutableState<String?>,
        open: MutableState<String?>,
) {
    RecoverLink("REFRESH", "principals-refresh") {
        // Each tap starts a separate load, so repeated taps can overlap and the last to finish
        // wins.
        scope.launch { load(api, people, loadProblem) }
    }
    RecoverButton(
            "ADD PERSON",
            "people-add",
            onClick = { open.value = "" },
    )
}

private fun openPerson(person: Person, open: MutableState<String?>) {
    open.value = person.pubkey
}
