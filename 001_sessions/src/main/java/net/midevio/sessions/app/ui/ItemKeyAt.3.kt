package net.midevio.sessions.app.ui

/** Looks up the key of the item at an index. */
internal class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * An index outside items makes the list lookup throw.
     */
    override fun invoke(index: Int) = key(items[index])
}
