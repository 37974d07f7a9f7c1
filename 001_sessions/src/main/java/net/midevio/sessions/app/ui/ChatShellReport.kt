package net.midevio.sessions.app.ui

import net.midevio.kit.core.ClientReport
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.core.clientReport

/** Sends a chat-shell failure as an error client report. */
private suspend fun reportChatShellFailure(api: PrincipalApi, app: AppHost, where: String, e: Throwable) {
  // A null message falls back to the exception's class name, e.g. "chat shell send: IOException".
  clientReport(
    api,
    ClientReport(
      app.clientName,
      "error",
      "chat shell $where: ${e.message ?: e.javaClass.simpleName}",
      screen = "principal-chat-shell",
      appVersion = app.appVersion,
      deviceDescription = app.deviceDescription,
    ),
  )
}
