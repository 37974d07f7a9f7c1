package net.midevio.sessions.app.ui

/** Gives no value for any item. */
internal object NullItemKey : (Any?) -> Void? {
    /**
     * Returns null for every item; the Void? type allows no other value.
     */
    override fun invoke(item: Any?) = null
}
