/*
 * Runs a block unless the same tag was last accepted under 250 ms ago; the block runs outside the
 * lock.
 */
package net.midevio.sessions.desktop

object Once {
    private val last = HashMap<String, Long>()
    fun run(tag: String, block: () -> Unit) {
        val now = System.currentTimeMillis()
        synchronized(last) {
            if (now - (last[tag] ?: 0L) < 250L) return
            last[tag] = now
        }
        block()
    }
}
