/*
 * Returns whether RestoreImage.hasPartial holds for the app's storage directory.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.RestoreImage

internal fun partialExists(app: AppHost): Boolean = RestoreImage.hasPartial(app.storageDir)
