/*
 * Asks the API to create an environment for the person, keyed by their npub.
 */
package net.midevio.sessions.app.ui

import kotlinx.serialization.json.JsonObject
import net.midevio.sessions.core.SessionsApi

internal suspend fun personSheetEnvCreate(
    api: SessionsApi,
    person: Person,
): JsonObject = api.principalEnvCreate(person.npub)
