package net.midevio.sessions.app.ui

import kotlinx.coroutines.CoroutineScope
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.core.launchChat

/** Launches a new chat through [api]. */
internal class NewChatAction(private val api: PrincipalApi) : suspend (CoroutineScope) -> String {
    /**
     * The scope is not used, and launchChat's result is returned unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope) = api.launchChat()
}
