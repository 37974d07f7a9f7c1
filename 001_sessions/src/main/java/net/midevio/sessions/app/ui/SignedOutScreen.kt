/*
 * Provides JSON array helpers and a signed-out screen that chooses among three views. The screen
 * reads the shared PrincipalSession state and a local keyEntry flag. A present principal shows
 * PrincipalRoot, otherwise the flag chooses between the key-entry start screen and the login
 * screen with its bottom link.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import net.midevio.kit.ui.LoginScreen
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost

/** String contents of the array under [k]; null primitives are skipped, a missing key gives an empty list. */
fun JsonObject.list(k: String): List<String> =
    (get(k) as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()

/** Object elements of the array under [k]; other elements are skipped, a missing key gives an empty list. */
fun JsonObject.objs(k: String): List<JsonObject> =
    (get(k) as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

/**
 * The principal check comes first, so a principal shows PrincipalRoot even while keyEntry is still
 * true.
 */
@Composable
fun SignedOutScreen(app: AppHost) {
    val principal by PrincipalSession.state.collectAsState()
    // Plain remember keeps the flag only while this composable stays in the composition.
    var keyEntry by remember { mutableStateOf(false) }

    if (principal != null) {
        PrincipalRoot(app, {
            // Signing out also clears keyEntry, so the null principal lands on the login screen
            // rather than the key-entry screen.
            PrincipalSession.signOut()
            keyEntry = false
        })
    } else if (keyEntry) {
        // The callback only clears the flag, which returns to the login screen.
        PrincipalStartScreen(app) { keyEntry = false }
    } else {
        Box(Modifier.fillMaxSize()) {
            LoginScreen(app.productName, app.signIn, true)
            val style = mono(10, tracking = Track.widest)
            val color = Seq1.display(0.45f)
            // Clickable comes before heightIn and the inner padding, so the whole padded area, at
            // least 44dp tall, is tappable. The outer bottom and navigation-bar padding stay
            // outside the touch area.
            Text(
                "NOT ALEX? START HERE",
                Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 24.dp)
                    .clickable(onClickLabel = "make or use your own key", role = Role.Button) { keyEntry = true }
                    .heightIn(min = 44.dp)
                    .padding(16.dp, 14.dp)
                    .testTag("principal-signin-open"),
                color = color,
                style = style,
            )
        }
    }
}
