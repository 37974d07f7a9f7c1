package net.midevio.sessions.app.ui

/** The presets: each maps a role to a title, a standby flag and a plain explanation. */
enum class Preset(val role: String, val title: String, val standby: Boolean, val explain: String) {
    Developer("employee", "Developer", false, "Works on the code for these areas."),
    Client("client", "Client", false, "A client's own staff: sees only their own work."),
    Successor("successor", "Successor", true, "Takes over the technical side if you can't. On standby until you switch it on."),
    Family("heir", "Family", true, "Family. On standby; even switched on, they see no tasks yet."),
    Friend("friend", "Friend (chat only)", false, "Chats only, in their own space on the box. Nothing technical.");

    companion object {
        /**
         * An unknown role falls back to Developer, which is not standby, so it is shown as active
         * rather than on standby.
         */
        fun forRole(role: String): Preset = entries.firstOrNull { it.role == role } ?: Developer
    }
}
