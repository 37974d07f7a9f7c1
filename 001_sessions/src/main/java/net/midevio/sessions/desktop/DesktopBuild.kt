package net.midevio.sessions.desktop

/** Build constants for the desktop app. */
object DesktopBuild {
    const val API_BASE = "https://api.vendor.example"

    /** Build version stamp. */
    const val VERSION = "971791"
    /** Debug build flag; off. */
    const val DEBUG = false
    /** Public key for verifying updates. */
    const val UPDATE_PUBLIC_KEY = "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM="
}
