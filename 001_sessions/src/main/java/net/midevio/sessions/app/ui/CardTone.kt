package net.midevio.sessions.app.ui

import androidx.compose.ui.graphics.Color

/** Two-tone card colours. */
data class CardTone(val border: Color, val borderSelected: Color, val bg: Color, val bgSelected: Color)
