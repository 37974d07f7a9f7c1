package net.midevio.sessions.app.ui

/**
 * Horizontal swipe navigation. The commit threshold is 22% of the width, but never more than
 * [decide]'s `maxThresholdPx`.
 */
object ChatSwipe {
    enum class Nav { NEXT, BACK, NONE }

    fun decide(
        dx: Float,
        widthPx: Float,
        maxThresholdPx: Float,
    ): Nav {
        // A width of 1000 gives 220, capped by maxThresholdPx; negative dx is a leftward swipe.
        val commit: Float = minOf(maxThresholdPx, 0.22f * widthPx)
        return when {
            dx <= -commit -> Nav.NEXT
            dx >= commit -> Nav.BACK
            else -> Nav.NONE
        }
    }
}
