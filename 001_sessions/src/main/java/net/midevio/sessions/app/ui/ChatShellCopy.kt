package net.midevio.sessions.app.ui

/**
 * The verbatim strings the chat shell shows directly: UI chrome, notices, recording, and attach.
 */
object ChatShellCopy {
    // ── Headers ─────────────────────────────────────────────────────────────────────────────────
    /** The chat-list header. */
    const val TITLE = "YOUR CHATS"

    /** The chat-list header while viewing someone else's chats. */
    const val TITLE_VIEWING = "THEIR CHATS"

    /** The chat list with no chats yet. */
    const val EMPTY = "No chats yet. Tap + to start one."

    /** The new-chat affordance. */
    const val NEW_CHAT = "Start a new chat"

    /** The title of a chat that has no name yet. */
    const val UNTITLED = "Chat"

    /** Shown while a new chat is starting. */
    const val STARTING = "Starting your chat…"

    // ── Close-this-chat flow ────────────────────────────────────────────────────────────────────
    const val CLOSE_ASK = "Close this chat?"
    /**
     * The body of the close confirmation under CLOSE_ASK, stating the deletion is permanent.
     */
    const val CLOSE_WHY = "The chat and its messages are deleted. This cannot be undone."
    /**
     * Confirms the close; uppercase like the other action buttons.
     */
    const val CLOSE_YES = "CLOSE"
    /**
     * Cancels the close and keeps the chat.
     */
    const val CLOSE_NO = "KEEP IT"

    /** The close affordance. */
    const val CLOSE_LABEL = "Close this chat"

    // ── Buttons + static copy ───────────────────────────────────────────────────────────────────
    /** The chat-menu trigger. */
    const val MENU = "More"

    /** The access-screen affordance. */
    const val ACCESS = "YOUR ACCESS"

    /** Signs out of the app. */
    const val SIGN_OUT = "SIGN OUT"

    /** Returns from a chat to the chat list. */
    const val BACK = "Back to your chats"
    /**
     * The hint in the message field.
     */
    const val TYPE_HINT = "Write a message"
    /**
     * The control that sends a typed message.
     */
    const val SEND = "Send"

    /** Shown while a reply is pending. */
    const val THINKING = "Thinking…"
    /**
     * Shown inside a chat that has no messages yet.
     */
    const val CHAT_EMPTY = "Say hello to get started."
    /**
     * Confirms that something was copied.
     */
    const val COPIED = "Copied."

    /** Shown when viewing someone else's chats read-only. */
    const val READ_ONLY = "Read-only view: act as them to change anything."

    // ── Process notices ─────────────────────────────────────────────────────────────────────────
    /** The user's chat space is not set up. */
    const val NO_SPACE =
        "Your chat space is not set up yet. " +
            "We've been told, and Sam will sort it out."

    /** The user's chat space is still starting. */
    const val SPACE_STARTING = "Your chat space is still starting. Try again in a minute."

    /** The user's access has ended. */
    const val ACCESS_ENDED = "Your access has ended."

    /** No network connection. */
    const val OFFLINE =
        "No connection. Check your internet and try again."

    /** Any other failure. */
    const val WENT_WRONG =
        "Something went wrong. We've been told."

    // ── Voice ───────────────────────────────────────────────────────────────────────────────────
    /** The new-chat hint: tap to start, hold to speak. */
    const val NEW_CHAT_HOLD = "Start a new chat. Hold to say it instead."

    /** Listening has started. */
    const val LISTENING = "Listening… let go to send."

    /** Shown while the recording is being transcribed. */
    const val WRITING_DOWN = "Writing down what you said…"

    /** The recording held nothing intelligible. */
    const val NOTHING_HEARD = "We did not hear anything. Try again, a little closer."

    /** A recording could not be transcribed. */
    const val COULD_NOT_HEAR = "We could not make out that recording. Please try again."

    /** A failed voice message was kept in Recordings. */
    const val VOICE_SAVED = "Your recording is saved in Recordings, so you can send it again."

    /** The daily limit notice. */
    const val LIMIT_TODAY = "That is the limit for today. Please try again tomorrow."

    // ── Attach ──────────────────────────────────────────────────────────────────────────────────
    /** A picked file is over the size limit. */
    const val FILE_TOO_BIG = "That file is too big to attach."
    /**
     * The voice-message control; STOP_SAYING is its counterpart while recording.
     */
    const val SAY_IT = "Say a message"

    /** The finish-and-send control shown while recording. */
    const val STOP_SAYING = "Stop and send"
    /**
     * The attach control; FILE_TOO_BIG and ADDING_FILE follow from picking a file.
     */
    const val ATTACH = "Attach a file"

    /** While a picked file is being added. */
    const val ADDING_FILE = "Adding your file…"

    /** Removes a picked file before it is sent. */
    const val REMOVE_FILE = "Remove this file"

    // ── Recordings ──────────────────────────────────────────────────────────────────────────────
    const val RECORDINGS = "RECORDINGS"
    /**
     * Shown when no recordings exist; the hold-to-record hint matches NEW_CHAT_HOLD.
     */
    const val RECORDINGS_EMPTY = "Nothing recorded yet. Hold + to record a new chat."
    /**
     * Starts a chat from a saved recording.
     */
    const val RECORDING_START = "START A CHAT"
    /**
     * Deletes a saved recording.
     */
    const val RECORDING_DELETE = "DELETE"
    /**
     * Closes the Recordings screen. Every new constant must also be added to ALL below, in
     * declaration order.
     */
    const val RECORDINGS_DONE = "DONE"

    /** Every string above, in declaration order. */
    val ALL: List<String> =
        listOf(
            TITLE, TITLE_VIEWING, EMPTY, NEW_CHAT, UNTITLED, STARTING,
            CLOSE_ASK, CLOSE_WHY, CLOSE_YES, CLOSE_NO, CLOSE_LABEL,
            MENU, ACCESS, SIGN_OUT, BACK, TYPE_HINT, SEND, THINKING, CHAT_EMPTY, COPIED, READ_ONLY,
            NO_SPACE, SPACE_STARTING, ACCESS_ENDED, OFFLINE, WENT_WRONG,
            NEW_CHAT_HOLD, LISTENING, WRITING_DOWN, NOTHING_HEARD, COULD_NOT_HEAR, VOICE_SAVED,
            LIMIT_TODAY, FILE_TOO_BIG, SAY_IT, STOP_SAYING, ATTACH, ADDING_FILE, REMOVE_FILE,
            RECORDINGS, RECORDINGS_EMPTY, RECORDING_START, RECORDING_DELETE, RECORDINGS_DONE,
        )
}
