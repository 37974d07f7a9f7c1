/*
 * Keeps the environment that belongs to one person in remembered Compose state. loadSpace fetches
 * all environments on the IO dispatcher and stores the first active one for that person.
 * removeSpace destroys that environment by its id, then calls loadSpace again so the state matches
 * what remains. It returns a message built from the teardown report.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import net.midevio.sessions.core.SessionsApi

@Composable
private fun PersonSheet(person: Person?, api: SessionsApi) {
    var space by remember { mutableStateOf<JsonObject?>(null) }
    var confirmSpace by remember { mutableStateOf(false) }

    // Picks the person's environment that is still creating, booting or running; any failure clears it.
    suspend fun loadSpace() {
        // With no person, the previously loaded space stays as it was.
        if (person == null) return

        val r =
            try {
                withContext(Dispatchers.IO) {
                    api.principalEnvs()
                }
            }
            catch (_: Throwable) {
                null
            }
        // If the fetch failed, space becomes null; otherwise the first match in list order wins.
        space = r?.let { objs(it, "environments") }?.firstOrNull {
            f ->
            s(f, "principal") == person.npub &&
            s(f, "status") in setOf("creating", "booting", "running")
        }
    }

    // Destroys the space, reloads it and describes what the teardown check reported.
    suspend fun removeSpace(everything: Boolean): String {
        // Without a loaded space, nothing is destroyed and the result is an empty string.
        val id = space?.let { f ->
        s(f, "env_id") }
        ?: return ""
        val r =
            withContext(Dispatchers.IO) {
                // Unlike the fetch, failures here are not caught and reach the caller.
                api.principalEnvDestroy(id, everything)
            }
        val report = r["report"] as? JsonObject
        // Reloading after the destroy drops the removed environment once it is no longer active.
        loadSpace()
        // Success needs a report whose nothing_left reads "true"; take(4) shortens a time such as
        // "1.2345" to "1.23". Otherwise the server's left entries are listed, or none.
        return if (report !== null && s(report, "nothing_left") == "true") {
            "Chat space removed: nothing left behind (" +
                "${s(report, "teardown_secs").take(4)}s)."
        } else {
            "Chat space removed, but the check found leftovers: " +
                "${((report?.get("server") as? JsonObject)?.let {
                        o ->
                        o.list("left")
                        } ?: emptyList()
                            ).joinToString(", ")}. The sweep will clear them."
        }
    }
}
