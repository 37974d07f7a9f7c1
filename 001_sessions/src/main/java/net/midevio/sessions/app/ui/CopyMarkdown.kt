/*
 * Fetches the copy and puts its markdown on the clipboard, reporting both the fetch failure and
 * the success message through onProblem.
 */
package net.midevio.sessions.app.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.serialization.json.JsonObject
import net.midevio.sessions.app.AppHost

/** Puts the markdown copy on the clipboard. */
internal suspend fun copyMarkdown(
    onProblem: (String) -> Unit,
    clipboard: ClipboardManager,
    known: JsonObject,
    app: AppHost,
) {
    // A null fetch result returns before the clipboard is touched.
    val c = copyButtonsFetch(known, app) ?: run {
        onProblem("Your copy could not be fetched. Try again.")
        return
    }
    clipboard.setText(AnnotatedString(c.s("markdown")))
    onProblem("Copied. Paste it somewhere safe.")
}
