/*
 * First-run steps, whose ordinals follow declaration order starting at Choose.
 */
package net.midevio.sessions.app.ui

enum class FirstRunStep { Choose, Existing, Words, Check, Share }
