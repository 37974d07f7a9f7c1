package net.midevio.sessions.app.ui

import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.RestoreImage

/**
 * Same lookup as heldPointer: storage dir, identity pubkey and key.
 */
private suspend fun heldPointerSecond(app: AppHost, key: String): RestoreImage.Pointer? =
    RestoreImage.held(app.storageDir, app.identityPubkey, key)
