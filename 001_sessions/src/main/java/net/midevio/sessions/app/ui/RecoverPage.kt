/*
 * Names the three recover pages; declaration order sets each ordinal, Hub first.
 */
package net.midevio.sessions.app.ui

enum class RecoverPage {
    Hub,
    Manual,
    Handover,
}
