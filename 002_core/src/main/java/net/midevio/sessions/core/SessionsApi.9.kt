package net.midevio.sessions.core

import kotlinx.serialization.json.*
import net.midevio.kit.core.AuthedHttp

class SessionsApi : AuthedHttp() {
    /**
     * Submit a signed principal event. `signedEvent` is the signed event JSON; it is sent verbatim
     * as the `event` field.
     */
    suspend fun principalsSubmit(signedEvent: String): JsonObject {
        // The event goes out as a JSON string primitive, so its quotes are escaped and the server
        // sees a string, not a nested object.
        val raw = request(
            method = "POST",
            path = "/api/principals/events",
            body = buildJsonObject { put("event", JsonPrimitive(signedEvent)) },
        )
        // A body that parses but is an array or a primitive makes this cast throw
        // ClassCastException.
        return json.parseToJsonElement(raw) as JsonObject
    }

    /** List the principal environments. */
    suspend fun principalEnvs(): JsonObject {
        val raw = request(method = "GET", path = "/api/principal-envs")
        return json.parseToJsonElement(raw) as JsonObject
    }

    /** Create a per-principal environment for `npub`. */
    suspend fun principalEnvCreate(npub: String): JsonObject {
        val raw = request(
            method = "POST",
            path = "/api/principal-envs",
            body = buildJsonObject { put("npub", JsonPrimitive(npub)) },
        )
        return json.parseToJsonElement(raw) as JsonObject
    }

    /**
     * Destroy a per-principal environment. `everything = true` adds the `everything=true` query
     * parameter; otherwise no query is sent.
     */
    suspend fun principalEnvDestroy(envId: String, everything: Boolean): JsonObject {
        val query = if (everything) mapOf("everything" to "true") else emptyMap()
        val raw = request(
            method = "DELETE",
            path = "/api/principal-envs/$envId",
            query = query,
        )
        return json.parseToJsonElement(raw) as JsonObject
    }

    /**
     * Fetch the pending cosign request, or null when the answer carries no `pending` object.
     */
    suspend fun cosignPending(): JsonObject? {
        val raw = request(method = "GET", path = "/api/dr/restore-image/cosign")
        val root = json.parseToJsonElement(raw)
        // Both casts are safe, so a non-object answer, a missing `pending` key, or a JSON null
        // under it all give null instead of throwing.
        return ((root as? JsonObject)?.get("pending")) as? JsonObject
    }

    /** Submit this device's signed cosignature event. Returns the server answer. */
    suspend fun cosignSubmit(signedEvent: String): JsonObject {
        val raw = request(
            method = "POST",
            path = "/api/dr/restore-image/cosign",
            body = buildJsonObject { put("event", JsonPrimitive(signedEvent)) },
        )
        return json.parseToJsonElement(raw) as JsonObject
    }

    /** Report an executor job for this device; the answer is ignored. */
    suspend fun reportJob(deviceId: String, platform: String, job: JsonObject) {
        request(
            method = "POST",
            path = "/api/jobs",
            body = buildJsonObject {
                put("device_id", JsonPrimitive(deviceId))
                put("platform", JsonPrimitive(platform))
                // `job` is embedded as a nested object, unlike the signed events, which travel as
                // strings.
                put("job", job)
            },
        )
    }

    /** Executor job reports, or an empty array when the answer has no `jobs` array. */
    suspend fun jobs(): JsonArray {
        val raw = request(method = "GET", path = "/api/jobs")
        // Only the `jobs` lookup is lenient; the root cast is strict, so a body that is not a JSON
        // object throws ClassCastException instead of giving an empty array.
        return ((json.parseToJsonElement(raw) as JsonObject)["jobs"] as? JsonArray) ?: JsonArray(emptyList())
    }

    /**
     * Report the running version of an app on this device. `staged` is sent only when set;
     * errors bubble to the caller.
     */
    suspend fun reportRunningVersion(
        app: String,
        deviceId: String,
        version: String,
        state: String,
        staged: String?,
        atMs: Long,
    ) {
        request(
            method = "POST",
            path = "/api/apps/running-version",
            body = buildJsonObject {
                put("app", JsonPrimitive(app))
                put("device_id", JsonPrimitive(deviceId))
                put("version", JsonPrimitive(version))
                put("state", JsonPrimitive(state))
                // When null, the key is left out entirely rather than sent as JSON null.
                if (staged != null) put("staged", JsonPrimitive(staged))
                // Sent as a JSON number holding milliseconds.
                put("at", JsonPrimitive(atMs))
            },
        )
    }

    /**
     * Report this device's restore image. A missing `sha256` or `version` is sent as an empty
     * string.
     */
    suspend fun reportRestoreImage(
        deviceId: String,
        deviceName: String,
        platform: String,
        sha256: String?,
        version: String?,
    ) {
        request(
            method = "POST",
            path = "/api/dr/device-image",
            body = buildJsonObject {
                put("device_id", JsonPrimitive(deviceId))
                put("device_name", JsonPrimitive(deviceName))
                put("platform", JsonPrimitive(platform))
                // Because absence becomes "", the receiver cannot tell a missing value from an
                // empty one.
                put("image_sha256", JsonPrimitive(sha256 ?: ""))
                put("image_version", JsonPrimitive(version ?: ""))
            },
        )
    }

}
