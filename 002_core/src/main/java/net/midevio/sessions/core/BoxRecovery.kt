/*
 * Builds, checks and submits signed box-recovery requests. BoxRecovery turns an action id, server
 * and challenge into an unsigned kind-27304 event as JSON. Outside code has a signer sign that
 * JSON. checkSigned then compares the five content fields with the unsigned copy and verifies the
 * signature. boxAction posts the result with a dry_run flag and maps the reply to Done or Refused.
 * boxStatus reads the current recovery state separately and returns null when the server answers
 * 404.
 */
package net.midevio.sessions.core

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import net.midevio.kit.core.ApiException
import net.midevio.kit.core.NostrEvents

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Arming recovery buttons: event kind 27304, signed with created_at plus a
 *  300s expiration. The kinds, tags, labels and phase names are wire facts. */
object BoxRecovery {
    const val KIND = 27304
    const val PURPOSE = "seq1-box-recovery/1"
    /**
     * unsignedAction adds this to created_at for the expiration tag: created_at 1000 gives "1300".
     */
    const val TTL_SECS = 300L

    /** id and label go on the wire (the signed action tag and content); says is UI copy. */
    data class Action(val id: String, val label: String, val says: String)

    /**
     * The lookup in action() scans this list in order and returns the first entry whose id
     * matches, so ids need to stay unique.
     */
    val ACTIONS: List<Action> = listOf(
        Action("hw", "HARD RESET",
            "Presses the reset button: the box restarts at once. Unsaved work on it is lost."),
        Action("power", "POWER BUTTON",
            "A short press: turns a box that is off back on (a running one shuts down cleanly)."),
        Action("power_long", "HOLD POWER",
            "Holds the power button: cuts power to a box that will not respond. Press POWER BUTTON after to turn it on."),
        Action("wol", "WAKE", "Sends Wake-on-LAN to a box that is off."),
        Action("rescue_vkvm", "RESCUE + SCREEN",
            "Boots the box into Hetzner's rescue system with a virtual screen (vKVM in Robot) and resets it."),
        Action("rescue_linux", "RESCUE + SSH",
            "Boots the box into Hetzner's rescue Linux (ssh with the box admin key) and resets it."),
        Action("rescue_cancel", "CANCEL RESCUE",
            "Turns rescue boot off again so the next restart boots the box normally."),
    )

    /**
     * A null result makes unsignedAction reject the id and makes content fall back to the raw id.
     */
    fun action(id: String): Action? = ACTIONS.firstOrNull { it.id == id }

    /** Whether the action interrupts or restarts the box. */
    fun disruptive(id: String): Boolean =
        id in setOf("power", "power_long", "hw", "rescue_linux", "rescue_vkvm")

    /** The signed tag set: purpose, action, server, challenge, expiration, and
     *  the override marker last when present. [expiresAt] is an absolute unix time. */
    fun tags(action: String, server: String, challenge: String,
             expiresAt: Long, overrideHealthy: Boolean): JsonArray {
        // The row order is fixed. checkSigned compares the tags arrays by structure, and that
        // comparison depends on order, so reordering rows here changes what counts as a match.
        val rows = mutableListOf(
            listOf("purpose", PURPOSE),
            listOf("action", action),
            listOf("server", server),
            listOf("challenge", challenge),
            listOf("expiration", expiresAt.toString()),
        )
        // The override row is appended only when requested, so a plain request has exactly five
        // rows.
        if (overrideHealthy) rows += listOf("override", "healthy")
        // Every value becomes a string primitive, including the expiration number.
        return JsonArray(rows.map { row -> JsonArray(row.map { JsonPrimitive(it) }) })
    }

    /**
     * "hw" on server "box1" gives "Box recovery: HARD RESET on box1", and an unknown id appears
     * verbatim in place of the label.
     */
    fun content(action: String, server: String): String =
        "Box recovery: ${action(action)?.label ?: action} on $server"

    /** The unsigned kind-27304 event, as the JSON a signer signs. It expires
     *  [TTL_SECS] after [createdAt]. */
    fun unsignedAction(pubkey: String, action: String, server: String,
                       challenge: String, createdAt: Long, overrideHealthy: Boolean): String {
        // Unknown ids fail before the printable checks on server and challenge. pubkey is not
        // checked here.
        if (action(action) == null) throw IllegalArgumentException("unknown action $action")
        require(Rescue.printable(server) && Rescue.printable(challenge)) {
            "server and challenge must be printable ASCII"
        }
        return buildJsonObject {
            put("pubkey", pubkey)
            put("created_at", createdAt)
            put("kind", KIND)
            // The expiration is derived from the same createdAt written into created_at, so the
            // two always differ by TTL_SECS.
            put("tags", tags(action, server, challenge, createdAt + TTL_SECS, overrideHealthy))
            put("content", content(action, server))
        }.toString()
    }

    /** Checks that the signed event keeps every field of the unsigned one and
     *  that its signature verifies. Returns the parsed signed event; throws
     *  [IllegalStateException] on any change or invalid sig. */
    fun checkSigned(signedJson: String, unsignedJson: String): JsonObject {
        // Output that is not JSON, or is JSON but not an object, becomes a readable message rather
        // than a parser exception.
        val s = runCatching { json.parseToJsonElement(signedJson).jsonObject }.getOrNull()
            ?: throw IllegalStateException("The signer returned something that is not an event.")
        val u = json.parseToJsonElement(unsignedJson).jsonObject
        // id and sig are left out because the signer adds them. Each listed field must be
        // structurally identical to the unsigned version.
        for (k in listOf("pubkey", "created_at", "kind", "tags", "content")) {
            if (s[k] != u[k]) {
                throw IllegalStateException("The signer changed the request ($k). Not sent.")
            }
        }
        // A non-numeric created_at is passed as -1, and a missing id or sig is passed as an empty
        // string, so NostrEvents.verify decides those cases. kind is taken from KIND, which the
        // loop above has already matched.
        val verified = NostrEvents.verify(
            s["pubkey"]!!.jsonPrimitive.content,
            s["created_at"]!!.jsonPrimitive.longOrNull ?: -1L,
            KIND,
            s["tags"]!!.jsonArray,
            s["content"]!!.jsonPrimitive.content,
            s["id"]?.jsonPrimitive?.contentOrNull ?: "",
            s["sig"]?.jsonPrimitive?.contentOrNull ?: "",
        )
        if (!verified) {
            throw IllegalStateException("The signed request does not verify. Not sent.")
        }
        return s
    }

    /** A one-line description of a recovery phase. */
    fun phaseWords(phase: String?): String = when (phase) {
        "healthy" -> "Answering normally."
        "degraded" -> "Not answering from outside, but the box itself is alive. " +
            "A reset would not help; nothing is pressed."
        "suspect" -> "Not answering from outside. The box gets a few minutes to " +
            "fix itself (tunnel, Sessions)."
        "down" -> "Gone: no answer from outside, no heartbeat, no ping. " +
            "The relay presses the power button once."
        "auto_pressed" -> "The relay pressed the power button. Waiting for the box to come back."
        "needs_operator" -> "Still down. Your tap: the suggested action is highlighted."
        else -> "Unknown."
    }
}

/** Box recovery status, or `null` when the server answers 404. */
suspend fun SessionsApi.boxStatus(): BoxStatus? = try {
    // Any ApiException other than 404 propagates to the caller.
    BoxStatus(json.parseToJsonElement(request("GET", "/api/box/status")).jsonObject)
} catch (e: ApiException) {
    if (e.status == 404) null else throw e
}

/** Submit the signed action with raw OkHttp and a 75 s read timeout. A 401 throws
 * [ApiException]; any other answer without `ok: true` comes back as [BoxActionResult.Refused]. */
suspend fun SessionsApi.boxAction(signedEventJson: String, dryRun: Boolean): BoxActionResult {
    // The signed event is embedded as a parsed JSON value, not as a quoted string. Invalid JSON
    // throws here, before any request is made.
    val body = buildJsonObject {
        put("event", json.parseToJsonElement(signedEventJson))
        put("dry_run", dryRun)
    }.toString()
    // The token is read before switching to the IO dispatcher.
    val tok = token()
    return withContext(Dispatchers.IO) {
        // newBuilder keeps the shared client's configuration and raises the read timeout only for
        // this derived client.
        val client = http.newBuilder().readTimeout(75, TimeUnit.SECONDS).build()
        // Trimming the trailing slash avoids a double slash in the URL. The session header is
        // added only when the token is non-empty.
        val req = Request.Builder().url(baseUrl.trimEnd('/') + "/api/box/action")
            .post(body.toRequestBody("application/json".toMediaType()))
            .apply { if (tok.isNotEmpty()) header("x-session-token", tok) }
            .build()
        // use closes the response after the body has been read.
        client.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            // obj is null when the body is not a JSON object. Even a 2xx answer is then treated as
            // refused.
            val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
            when {
                // 401 is checked first, so it throws even if the body says ok. The message keeps
                // at most 300 characters of the body.
                res.code == 401 -> throw ApiException(401, "POST /api/box/action → 401 ${text.take(300)}")
                // For example, 200 with {"ok":false,"error":"busy"} gives Refused(200, "busy"),
                // and 500 with a non-JSON body gives Refused(500, "The relay answered HTTP 500.").
                res.code !in 200..299 || obj?.get("ok")?.jsonPrimitive?.booleanOrNull != true ->
                    BoxActionResult.Refused(
                        status = res.code,
                        reason = obj?.get("error")?.jsonPrimitive?.contentOrNull
                            ?: "The relay answered HTTP ${res.code}."
                    )
                else -> BoxActionResult.Done(
                    dryRun = obj?.get("dry_run")?.jsonPrimitive?.booleanOrNull == true,
                    calls = (obj?.get("calls") as? JsonArray)?.map { c ->
                        val o = c.jsonObject
                        "${o["method"]?.jsonPrimitive?.content} ${o["path"]?.jsonPrimitive?.content}"
                    } ?: emptyList(),
                    rescuePassword = obj?.get("rescue_password")?.jsonPrimitive?.contentOrNull
                )
            }
        }
    }
}
