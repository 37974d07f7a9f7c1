package net.midevio.sessions.app.ui

/** Looks up the content type of the item at an index. */
internal class ContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * An out-of-range index throws, and a null content type passes through.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
