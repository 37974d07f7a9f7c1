package net.midevio.sessions.app.ui

/** What happens when the user taps an option: move to the question at index [Next.to], or send the reply. */
sealed interface QuestionStep {
    /**
     * Nothing here checks the index; callers must supply one in range.
     */
    data class Next(val to: Int) : QuestionStep
    data object Send : QuestionStep
}
