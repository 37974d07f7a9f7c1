/*
 * Plain server record, not serializable, with every field required.
 */
package net.midevio.sessions.core

data class HetznerServer(
    val ip: String,
    val name: String,
    val product: String,
    val dc: String,
    val liveBox: Boolean,
)
