package net.midevio.sessions.app.recover

import java.io.File
import net.midevio.sessions.core.StickKey

/**
 * The platform half of building the stick: name the drives on this device, and put
 * bytes on one.
 */
interface StickWriter {
    /** The drives this device can offer as targets. */
    suspend fun targets(): List<StickTarget>

    /** Acquire write access to a target the platform gates. Returns false if not granted;
     *  by default access is always granted. */
    suspend fun requestAccess(target: StickTarget): Boolean = true

    /**
     * Write [image] onto [target], reporting progress as a fraction; null once written and
     * read back, otherwise the line saying why not. [patch] is optional.
     */
    suspend fun write(
        target: StickTarget,
        image: File,
        bytes: Long,
        sha256: String,
        progress: (Float) -> Unit,
        patch: StickKey.Patch? = null,
    ): String?

    /**
     * This is in decimal units: 256 × 10^9 bytes, which is about 238.4 GiB.
     */
    companion object {
        /** Upper bound, in bytes, on the size of a stick. */
        const val MAX_STICK_BYTES = 256_000_000_000L
    }
}
