/*
 * Hands the app's HTTP client and identity public key, plus image base and verify key, to
 * RestoreImage.verifiedPublished.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.RestoreImage

internal fun verifyPublishedImage(app: AppHost, imageBase: String, verifyKey: String): RestoreImage.Pointer =
    RestoreImage.verifiedPublished(app.http, app.identityPubkey, imageBase, verifyKey)
