/*
 * Enumerates the three stages a close can be in.
 */
package net.midevio.sessions.app

/**
 * Declaration order fixes the ordinals, ARMED 0 through FORCE 2.
 */
enum class CloseStage { ARMED, CLOSING, FORCE }
