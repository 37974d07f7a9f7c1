package net.midevio.sessions.app.ui

import net.midevio.sessions.core.GateImage
import net.midevio.sessions.core.PhotoDecision

/**
 * The small rules that decide what a photo review submits.
 */
object PhotoReviewRules {

    /**
     * A decision per image. Only an image that is `can_approve` *and* was explicitly kept can
     * be approved. Everything else is explicitly declined.
     */
    fun decisions(images: List<GateImage>, approved: Set<String>): List<PhotoDecision> =
        images.map { PhotoDecision(it.id, if (it.can_approve && it.id in approved) "approve" else "decline") }

    /**
     * A one-line summary of how many images are approved and how many stay blocked.
     */
    fun summary(images: List<GateImage>, approved: Set<String>): String {
        // This must match the condition in `decisions`, so the summary agrees with what is
        // submitted.
        val kept = images.count { it.can_approve && it.id in approved }
        // Ids in `approved` whose image cannot be approved still count here. For example, 3 images
        // with 2 kept, one not approvable, gives "1 approved · 2 kept blocked".
        val declined = images.size - kept
        return "$kept approved \u00b7 $declined kept blocked"
    }
}
