package net.midevio.sessions.app.ui

// Default item key: no key for any item.
object NullItemKey : (Any?) -> Nothing? { override fun invoke(it: Any?): Nothing? = null }
