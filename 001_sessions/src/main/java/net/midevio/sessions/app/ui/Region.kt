/*
 * Three plain enum constants, LIST, CHAT and TERMINAL, carrying no extra data.
 */
package net.midevio.sessions.app.ui

enum class Region { LIST, CHAT, TERMINAL }
