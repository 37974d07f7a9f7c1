package net.midevio.sessions.app

/** Platform-neutral key identity. */
enum class Key { L, D, X, K, ENTER, EQUALS, PLUS, MINUS, ZERO, ONE, TWO, THREE, ESCAPE, UP, DOWN, LEFT, RIGHT, VOLUME_DOWN, VOLUME_UP, OTHER }
