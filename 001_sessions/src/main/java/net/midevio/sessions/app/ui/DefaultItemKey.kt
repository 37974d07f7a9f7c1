package net.midevio.sessions.app.ui

/** Default per-item lookup of a `LazyColumn` row: always null. */
val DefaultItemKey: (Any?) -> Any? = { null }
