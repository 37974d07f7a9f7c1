/*
 * Stack of back handlers in which the most recently pushed one takes each back press.
 */
package net.midevio.sessions.app.ui

import java.util.ArrayList

object DesktopBack {
    private val stack = ArrayList<() -> Unit>()
    @Synchronized fun push(h: () -> Unit) { stack.add(h) }
    @Synchronized fun remove(h: () -> Unit) { stack.remove(h) }
    /**
     * The top handler is read under the lock but run outside it; false means none is registered.
     */
    fun back(): Boolean = synchronized(this) { stack.lastOrNull() }?.let { it(); true } ?: false
}
