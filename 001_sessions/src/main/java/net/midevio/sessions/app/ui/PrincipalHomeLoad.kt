/*
 * Keeps the home screen's loading flag, profile, note, view, looks and agreement in remembered
 * state. It hands all of them to loadPrincipalHome, which fills them in from a coroutine.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import kotlinx.serialization.json.JsonObject

/** Home screen for the signed-in principal; loads its data when first shown. */
@Composable
fun PrincipalHomeScreen(viewedAs: Pair<String, String>?, nav: NavHostController) {
    val app = LocalAppHost.current
    val viewing = LocalViewingAs.current
    // Starts true, so the state reads as loading before the first load finishes.
    val loading = remember { mutableStateOf(true) }
    val me = remember { mutableStateOf<JsonObject?>(null) }
    val note = remember { mutableStateOf("") }

    val view = remember { mutableStateOf<JsonObject?>(null) }
    val looks = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val agreement = remember { mutableStateOf<JsonObject?>(null) }

    // Keyed only on viewedAs's first element, so the load reruns when that changes. A change to
    // the second element alone, or to viewing, does not restart it.
    LaunchedEffect(viewedAs?.first) {
        loadPrincipalHome(viewing, app, loading, me, note, view, looks, agreement)
    }
}
