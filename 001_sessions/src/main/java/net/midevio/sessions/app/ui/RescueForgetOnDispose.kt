package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import net.midevio.sessions.core.RescueRelay

/** When the screen goes away, make the relay forget its credentials unless a [RescueHold] is current. */
@Composable
internal fun RescueForgetOnDispose(relay: RescueRelay) {
    DisposableEffect(relay) {
        // Read at dispose time, so a hold current then keeps the credentials.
        onDispose { if (RescueHold.current() == null) relay.forget() }
    }
}
