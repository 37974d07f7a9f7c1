package net.midevio.sessions.app

/** Left or right pane. */
enum class Pane { LEFT, RIGHT }
