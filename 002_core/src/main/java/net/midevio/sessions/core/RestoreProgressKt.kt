@file:JvmName("RestoreProgressKt")

package net.midevio.sessions.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

import net.midevio.kit.core.ApiException
import net.midevio.kit.core.AuthedHttp

/**
 * Fetches the latest rebuild report. Returns null when none has arrived
 * (404) or the reply lacks a status object or a receive time.
 */
suspend fun SessionsApi.restoreStatus(): RestoreProgress? {
    return try {
        val body = (this as AuthedHttp).request("GET", "/api/restore/status")
        val d = json.parseToJsonElement(body).jsonObject
        val status = d["status"] as? JsonObject ?: return null
        // Without a receive time no age can be shown, so the report counts as absent.
        val receivedAt = (d["received_at"] as? JsonPrimitive)?.longOrNull ?: return null
        RestoreProgress(status, receivedAt)
    } catch (e: ApiException) {
        // Only 404 means no report yet; other API errors reach the caller.
        if (e.status == 404) null else throw e
    }
}
