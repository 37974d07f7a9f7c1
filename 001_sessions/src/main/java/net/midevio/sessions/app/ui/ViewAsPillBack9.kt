/*
 * Single-call suspending helper delegating the app host to ViewAs.back.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.AppHost

internal suspend fun viewAsPillBack9(app: AppHost) {
    ViewAs.back(app)
}
