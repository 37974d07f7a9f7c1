package net.midevio.sessions.app.ui

import kotlinx.serialization.json.JsonObject

import net.midevio.sessions.core.SessionsApi

/** Draft an unsigned principal event through the API. */
suspend fun draftUnsignedPrincipal(api: SessionsApi, d: JsonObject): String = api.principalsDraft(d)
