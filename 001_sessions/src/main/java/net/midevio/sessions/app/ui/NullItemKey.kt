/*
 * A key function that returns null for every item, whatever it is.
 */
package net.midevio.sessions.app.ui

private val NullItemKey: (Any?) -> Any? = { null }
