package net.midevio.sessions.app.ui

import kotlinx.serialization.json.JsonObject

import net.midevio.sessions.core.SessionsApi

// Submits the signed event and returns the server's response.
internal suspend fun submitCosign(api: SessionsApi, signed: String): JsonObject =
    api.cosignSubmit(signed)
