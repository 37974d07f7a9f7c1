/*
 * Shared keyboard options for PIN entry: password keyboard, autocorrect off, and a Done action
 * key.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

val YubiKeyPinKeyboard =
    KeyboardOptions(autoCorrect = false, keyboardType = KeyboardType.Password, imeAction = ImeAction.Done)
