package net.midevio.sessions.app.voice

/** Why a clip exists. */
enum class Purpose {
    /**
     * Declaration order sets ordinal and compareTo, so reordering these changes both.
     */
    DICTATE,

    DRAFT,

    LAUNCH,

    RECORD,
}
