package net.midevio.sessions.app.ui

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.file.Files

import net.midevio.sessions.app.PickedFile

/** PickedFile backed by a file on disk: bytes are read only when opened. */
internal class LocalPickedFile(private val f: File) : PickedFile {
    override fun name(): String = f.name
    /**
     * probeContentType may return null or throw; both fall back to the generic binary type.
     */
    override fun mime(): String =
        runCatching { Files.probeContentType(f.toPath()) }.getOrNull() ?: "application/octet-stream"
    override fun open(): InputStream = FileInputStream(f)
}
