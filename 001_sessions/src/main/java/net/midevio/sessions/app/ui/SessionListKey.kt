/*
 * Resolves an index's key as key(items[index]); out-of-range indexes throw.
 */
package net.midevio.sessions.app.ui

public class SessionListKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
