/*
 * Wraps PNG bytes as a PickedFile named from the stamp, so stamp "1" gives "screenshot-1.png";
 * each open() returns a new stream over the same array.
 */
package net.midevio.sessions.desktop

import java.io.ByteArrayInputStream

import net.midevio.sessions.app.PickedFile

class ClipboardImageFile(
    private val stamp: String,
    private val png: ByteArray,
) : PickedFile {
    override fun name(): String = "screenshot-$stamp.png"
    override fun mime(): String = "image/png"

    override fun open(): ByteArrayInputStream = ByteArrayInputStream(png)
}
