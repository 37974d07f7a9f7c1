/*
 * Looks up the held restore pointer for a key, using the app's storage directory and identity
 * pubkey.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.RestoreImage

internal suspend fun heldPointer(app: AppHost, key: String): RestoreImage.Pointer? =
    RestoreImage.held(app.storageDir, app.identityPubkey, key)
