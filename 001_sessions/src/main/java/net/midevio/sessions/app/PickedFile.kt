package net.midevio.sessions.app

import java.io.InputStream

/** One picked file, open for reading. */
interface PickedFile {
    fun name(): String
    fun mime(): String
    fun open(): InputStream
}
