package net.midevio.sessions.core

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.midevio.kit.core.AuthedHttp

/**
 * Typed client for the sessions server API: notifications, queues and the
 * account manager, among others. Requests go through the shared [AuthedHttp].
 */
class SessionsApi : AuthedHttp() {

  // ---- Notifications ----

  /** Mark the notes in [ids] read; [all] is sent as the `all` flag. */
  suspend fun markNotesRead(ids: List<String>, all: Boolean = false): NotesChange =
    json.decodeFromString(request("POST", "/api/notifications/read", buildJsonObject {
      // Each id becomes a JSON string; an empty list is still sent as [] beside the all flag.
      put("ids", kotlinx.serialization.json.JsonArray(ids.map { JsonPrimitive(it) }))
      put("all", all)
    }))

  /** Dismiss the notes in [ids]; [all] is sent as the `all` flag. */
  suspend fun dismissNotes(ids: List<String>, all: Boolean = false): NotesChange =
    json.decodeFromString(request("POST", "/api/notifications/dismiss", buildJsonObject {
      put("ids", kotlinx.serialization.json.JsonArray(ids.map { JsonPrimitive(it) }))
      put("all", all)
    }))

  // ---- Queues ----

  suspend fun queues(): QueuesOverview =
    json.decodeFromString(request("GET", "/api/queues"))

  suspend fun setRoundMinutes(pool: String, minutes: Int): QueuesOverview =
    json.decodeFromString(request("PATCH", "/api/queues", buildJsonObject {
      // Minutes are sent as given, with no range check here.
      put("pool", pool); put("round_minutes", minutes)
    }))

  // ---- Account manager ----

  suspend fun accountMgrState(): AccountMgrState =
    json.decodeFromString(request("GET", "/api/account-mgr/state"))

  /** Sends [action], plus [model] when given, and returns the response as a JSON object. */
  suspend fun accountMgrAction(action: String, model: String? = null): JsonObject {
    val body = buildJsonObject {
      put("action", action)
      // A null model leaves the key out of the body rather than sending JSON null.
      if (model != null) put("model", model)
    }
    // The cast throws ClassCastException when the response parses to an array or primitive, and
    // malformed JSON makes parseToJsonElement throw before that.
    return json.parseToJsonElement(request("POST", "/api/account-mgr/action", body)) as JsonObject
  }

}
