/*
 * Declares one private composable whose body emits no UI elements.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable

@Composable
private fun EmptyPrincipalContent() {
}
