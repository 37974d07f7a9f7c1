/*
 * Delegates to StickKey.composedSha256 with the cached image's file and the given patch.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.StickKey

internal fun expectedStickSha(c: RestoreImage.Cached, patch: StickKey.Patch): String =
    StickKey.composedSha256(c.file, patch)
