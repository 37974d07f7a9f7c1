/*
 * Defines exactly two refusal kinds, FULL and NO_ROOM, with no further data.
 */
package net.midevio.sessions.app

enum class Refusal { FULL, NO_ROOM }
