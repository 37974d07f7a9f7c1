/*
 * Suspending entry point that only forwards the app host to ViewAs.back.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.AppHost

internal suspend fun viewAsPillBack3(app: AppHost) {
    ViewAs.back(app)
}
