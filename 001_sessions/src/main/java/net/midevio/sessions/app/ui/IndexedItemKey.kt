/*
 * Adapts an (index, element) key function to the index-only form.
 */
package net.midevio.sessions.app.ui

/** itemsIndexed 的 key：按下标取出元素，连同下标交给 key。 */
class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
