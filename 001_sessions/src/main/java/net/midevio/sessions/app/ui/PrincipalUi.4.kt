/*
 * Draws a 32dp refresh icon whose click launches loadPrincipalHome in the caller's scope, handing
 * on the same viewing flag, host and state holders so the reload writes into the caller's screen
 * state.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.AppHost

/**
 * Refresh icon of the principal home screen; a click reloads the screen's state in [scope].
 */
@Composable
private fun refreshButton(scope: CoroutineScope, viewing: Boolean, app: AppHost, loading: MutableState<*>, me: MutableState<*>, note: MutableState<*>, view: MutableState<*>, looks: MutableState<*>, agreement: MutableState<*>) {
    val refresh = Ic.refresh
    val display = Seq1.display(0.5f)
    // The modifier order matters: size and clickable come before padding, so the whole 32dp square
    // takes touches while the icon is drawn inside a 6dp inset.
    Icon(
                        imageVector = refresh,
                        contentDescription = "Refresh",
                        tint = display,
                        modifier =
                            Modifier
                                .size(32.dp)
                                .clickable {
                                    // The click lambda cannot suspend, so each click starts its
                                    // own coroutine, which lives only as long as scope.
                                    scope.launch {
                                        // The state holders are star-projected here, so this
                                        // function only forwards them and cannot read or set them
                                        // itself.
                                        loadPrincipalHome(viewing, app, loading, me, note, view, looks, agreement)
                                    }
                                }.padding(6.dp)
                                .testTag("principal-refresh"),
                    )
}
