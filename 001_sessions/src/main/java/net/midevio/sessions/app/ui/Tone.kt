/*
 * Lists three tone values, Main, Plain and Danger, for UI code to pick from.
 */
package net.midevio.sessions.app.ui

enum class Tone { Main, Plain, Danger }
