package net.midevio.sessions.app.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.serialization.json.JsonObject
import net.midevio.sessions.app.AppHost

/** For Print/Save as PDF. When the host reports a print error, the markdown copy is put on the clipboard
 *  instead and the error message says so. */
internal suspend fun copyWithFallback(
    onProblem: (String) -> Unit,
    app: AppHost,
    known: JsonObject,
    clipboard: ClipboardManager,
) {
    // A failed fetch is reported and nothing is printed.
    val c = copyButtonsFetch(known, app) ?: run {
        onProblem("Your copy could not be fetched. Try again.")
        return
    }
    val err = app.printCard(c.s("html"))
    // Only a non-null result means printing failed; success reports nothing.
    if (err != null) {
        clipboard.setText(AnnotatedString(c.s("markdown")))
        onProblem("$err. Your copy is on the clipboard instead: paste it somewhere safe.")
    }
}
