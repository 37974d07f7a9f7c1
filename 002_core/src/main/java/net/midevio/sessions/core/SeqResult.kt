package net.midevio.sessions.core

/** The outcome of a call that either yields a value or fails with a message to show. */
sealed interface SeqResult<out T> {
    data class Ok<out T>(val value: T) : SeqResult<T>

    data class Err(val message: String) : SeqResult<Nothing>
}
