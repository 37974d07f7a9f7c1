package net.midevio.sessions.app.ui

import net.midevio.kit.core.NostrSigner
import net.midevio.sessions.app.AppHost

/** Load the signer of [app]'s host. */
internal suspend fun loadHostSigner(app: AppHost): NostrSigner = hostSigner(app)
