package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.AppHost

/**
 * The signed-in principal's root composable. It fetches the profile and, only for a chat or
 * developer profile, whether a signature is still needed, then shows the chat shell or the
 * home shell. Any failure falls back to the home shell.
 */
@Composable
fun PrincipalRoot(app: AppHost, onSignOut: () -> Unit, viewing: Boolean = false) {
    val api = remember(viewing) { if (viewing) ViewAs.api(app) else PrincipalSession.api(app) }
    var shell by remember { mutableStateOf<String?>(null) } // "chat" | "home"
    var access by remember { mutableStateOf(false) }        // shows the home shell instead of the chat shell
    var reload by remember { mutableIntStateOf(0) }         // bumped to re-detect the profile
    // Re-detection never resets shell to null, so the previous shell stays visible until the new
    // result lands. The loading box shows only before the first result.
    LaunchedEffect(reload) {
        shell = runCatching {
            val meJson = withContext(Dispatchers.IO) { me(api) }
            val chat = s(meJson, "profile") in setOf("chat", "developer")
            // A failed signature lookup gives null, which never equals "true", so a chat profile
            // then gets the chat shell. Other profiles skip the lookup.
            val needsSignature = chat && runCatching {
                withContext(Dispatchers.IO) { unsigned(api) }
            }.getOrNull()
                ?.let { s(it, "needs_signature") } == "true"
            // Developer profiles also get "chat" here when no signature is needed.
            if (chat && !needsSignature) "chat" else "home"
        }.getOrDefault("home")
    }
    when {
        shell == null -> Box(Modifier.fillMaxSize().background(Seq1.stone900).testTag("principal-root-loading"))
        shell == "chat" && !access -> ChatShell(
            app = app,
            api = api,
            viewing = viewing,
            onSignOut = onSignOut,
            onAccess = { access = true },
        )
        else -> PrincipalHomeScreen(
            app = app,
            onSignOut = onSignOut,
            viewing = viewing,
            // A chat profile has somewhere to compose back to; a developer stays on the home
            // shell. Going back re-detects the profile rather than just clearing the flag.
            onBackToCompose =
                if (shell == "chat") {
                    {
                        // With shell still "chat", clearing access brings the chat shell back at
                        // once while reload re-detects.
                        access = false
                        reload++
                    }
                } else {
                    null
                },
        )
    }
}
