/*
 * Shows the principal's access agreement, lets them sign it, and then lets them keep a copy.
 * PrincipalAgreementPanel reads the agreement JSON. While nothing is signed, it shows the text, a
 * consent row, a name field and a sign button that launches signAgreement with the panel's own
 * state holders. Once a signed record exists, either in the input or in the local copy state, the
 * panel switches to a signed line and CopyButtons. Both copy buttons go through copyButtonsFetch
 * and then copyText, to print or to fill the clipboard. Every failure ends up as wording in the
 * shared problem state.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.midevio.kit.core.ApiException
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost

/**
 * One shape shared by the agreement text border, so all bordered boxes here match.
 */
private val AShape = RoundedCornerShape(10.dp)

/** Turns a signing failure into a message for the principal. */
internal fun agreementProblem(e: Throwable): String = when {
    // The checks run in order and stop at the first match, so message text wins over status. For
    // example, an ApiException with status 403 whose message contains typed_name gets the name
    // wording, not the access wording.
    e is ApiException && e.message?.contains("agreement_in_review") == true ->
        "This agreement is still being reviewed. Morgan will let you know when it is ready to sign."
    e is ApiException && e.message?.contains("typed_name") == true ->
        "Type your full name as you would sign it."
    e is ApiException && e.message?.contains("consent_required") == true ->
        "Tick the box to say you agree."
    e is ApiException && e.message?.contains("not the current version") == true ->
        "The agreement has just changed. Read the new version and sign again."
    // This is reached only when no known message fragment matched. A non-ApiException falls to the
    // else branch, which shows its own message, or the fixed line when the message is null.
    e is ApiException && (e.status == 401 || e.status == 403) ->
        "Your access has been withdrawn."
    else -> e.message ?: "Signing failed. Try again."
}

/**
 * The access agreement: its text and a signing form until it is signed,
 * then who signed it and buttons for a copy.
 */
@Composable
fun PrincipalAgreementPanel(app: AppHost, agreement: JsonObject, onSigned: () -> Unit) {
    // Coroutines launched from this scope are cancelled when the panel leaves composition.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val name = remember { mutableStateOf("") }
    val agreed = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    // The signed record, kept so the copy buttons need not fetch it again.
    val copy = remember { mutableStateOf<JsonObject?>(null) }
    // A missing or non-object value makes meta null, and the title and version below fall back to
    // defaults.
    val meta = agreement["agreement"] as? JsonObject
    // Only the exact text true enables the signing form; anything else shows the not-ready wording
    // instead.
    val offerable = agreement.s("offerable") == "true"
    val signed = agreement["signed"] as? JsonObject

    Column(
        Modifier.fillMaxWidth().testTag("principal-agreement"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        val title = meta?.s("title") ?: "Lumen Access Agreement"
        val version = meta?.s("version") ?: "?"
        Text(
            "$title · version $version".uppercase(),
            color = Seq1.teal,
            style = mono(size = 10, weight = FontWeight.Bold, tracking = Track.widest),
        )
        // The form stays until either the input reports a signature or a copy has come back from
        // signing. This lets the panel switch to the signed view straight after signing without a
        // reload.
        if (signed == null && copy.value == null) {
            Text(
                "Before your access starts, please read this agreement and sign it. " +
                    "It applies to everyone Morgan gives access to. ${agreement.s("schedule")} " +
                    "is the part written for your role.",
                color = Seq1.display(0.85f),
                style = mono(size = 12),
            )
            // The text box is capped at 420dp tall.
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .border(1.dp, Seq1.display(0.15f), AShape)
                    .padding(12.dp)
                    .testTag("principal-agreement-text"),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(agreement.s("text"), color = Seq1.display(0.8f), style = mono(size = 11))
            }
            if (!offerable) {
                // A blank reason, including an absent one, falls back to the fixed not-ready line.
                val why = agreement.s("why_not_offerable").ifBlank {
                    "This agreement is not ready to sign yet."
                }
                Text(
                    why,
                    color = Seq1.amber300,
                    style = mono(size = 12),
                    modifier = Modifier.testTag("principal-agreement-in-review"),
                )
            } else {
                // Ticking or unticking clears any earlier problem, so a stale consent error does
                // not linger.
                val toggle = {
                    agreed.value = !agreed.value
                    problem.value = null
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clickable(onClickLabel = "agree", role = Role.Checkbox, onClick = toggle)
                        .semantics { contentDescription = agreement.s("consent") }
                        .testTag("principal-agreement-consent"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(20.dp)
                            .border(1.dp, if (agreed.value) Seq1.teal else Seq1.display(0.4f), RoundedCornerShape(4.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (agreed.value) {
                            Text("✓", color = Seq1.teal, style = mono(size = 12, weight = FontWeight.Bold))
                        }
                    }
                    Spacer(Modifier.width(10.dp))
                    Text(
                        agreement.s("consent"),
                        color = Seq1.display(0.85f),
                        style = mono(size = 12),
                        modifier = Modifier.weight(1f),
                    )
                }
                PField(
                    name.value,
                    {
                        // Editing the name also clears the problem, for the same reason as the
                        // toggle.
                        name.value = it
                        problem.value = null
                    },
                    "Type your full name",
                    "principal-agreement-name",
                )
                // The button is enabled only when idle, ticked, and the trimmed name has at least
                // two characters. For example, " A " trims to "A" (length 1) and stays disabled,
                // while "Al" enables it.
                PButton(
                    if (busy.value) "SIGNING…" else "SIGN WITH YOUR KEY",
                    "principal-agreement-sign",
                    enabled = !busy.value && agreed.value && name.value.trim().length >= 2,
                    onClick = {
                        busy.value = true
                        problem.value = null
                        // Draft, sign with the principal's key, submit; the copy comes back and
                        // busy is reset after success or failure alike.
                        scope.launch { signAgreement(app, name, agreed, onSigned, copy, problem, busy) }
                    },
                )
                problem.value?.let {
                    Text(
                        it,
                        color = Seq1.amber300,
                        style = mono(size = 12),
                        modifier = Modifier.testTag("principal-agreement-problem"),
                    )
                }
                Text(
                    "Your typed name, today's date, the tick and your key's signature over " +
                        "this exact text together are your signature (Electronic Communications " +
                        "Act 2000). You get your own copy straight after signing.",
                    color = Seq1.display(0.45f),
                    style = mono(size = 10),
                )
            }
        } else {
            // The signature in the fresh copy is preferred over the input's signed record, because
            // only the copy exists right after signing.
            val who = (copy.value?.get("signature") as? JsonObject) ?: signed
            Text(
                "Signed by ${who?.s("typed_name")} on ${who?.s("signed_date")}.",
                color = Seq1.display(0.85f),
                style = mono(size = 12),
                modifier = Modifier.testTag("principal-agreement-signed"),
            )
            // Copy failures share the same problem state and message line as signing.
            CopyButtons(app, scope, clipboard, copy.value) { problem.value = it }
            problem.value?.let {
                Text(
                    it,
                    color = Seq1.amber300,
                    style = mono(size = 12),
                    modifier = Modifier.testTag("principal-agreement-problem"),
                )
            }
        }
    }
}

@Composable
private fun CopyButtons(
    app: AppHost,
    scope: CoroutineScope,
    clipboard: ClipboardManager,
    known: JsonObject?,
    onProblem: (String) -> Unit,
) {
    // While known is null, each press fetches again, since the fetched result is not stored back
    // into state.
    suspend fun fetch(): JsonObject? = copyButtonsFetch(known, app)

    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        PButton(
            "SAVE OR PRINT MY COPY",
            "principal-agreement-print",
            onClick = {
                scope.launch {
                    // A failed fetch yields null, and saveOrPrintCopy then throws with no message,
                    // so the connection wording here is shown.
                    runCatching { saveOrPrintCopy(app, fetch()) }
                        .onFailure { onProblem(it.message ?: "Could not save the copy. Try again when you have a connection.") }
                }
            },
        )
        PButton(
            "COPY TEXT",
            "principal-agreement-copy",
            colour = Seq1.display(0.6f),
            onClick = {
                scope.launch {
                    runCatching { copyTextToClipboard(clipboard, fetch()) }
                        .onFailure { onProblem(it.message ?: "Could not copy. Try again when you have a connection.") }
                }
            },
        )
    }
}

/** The copy already known, else the one fetched from the server; null when that fails. */
internal suspend fun copyButtonsFetch(known: JsonObject?, app: AppHost): JsonObject? =
    known ?: runCatching {
        // The server call runs on the IO dispatcher, and any failure becomes null rather than an
        // exception.
        withContext(Dispatchers.IO) {
            PrincipalSession.api(app).agreementCopy()["copy"] as? JsonObject
        }
    }.getOrNull()

/** The copy as plain text: title and version, the agreement text, then the signature's fields. */
private fun copyText(copy: JsonObject): String = buildString {
    // The version line is separated from the text by a blank line, and the text from the signature
    // fields the same way.
    append("${copy.s("title")} · version ${copy.s("version")}\n\n")
    append(copy.s("text")).append("\n\n")
    (copy["signature"] as? JsonObject)?.forEach { (k, v) ->
        append("$k: ${(v as? JsonPrimitive)?.content ?: v}\n")
    }
}

/**
 * Prints the copy through the host (where it offers printing); a host that cannot print says so
 * and that line is thrown for the caller to show. A null copy (the fetch failed) throws with no
 * message, so the caller's connection wording shows.
 */
private fun saveOrPrintCopy(app: AppHost, copy: JsonObject?) {
    // IOException() carries a null message, which makes the caller fall back to its connection
    // wording.
    val c = copy ?: throw IOException()
    // Ampersand is escaped first; otherwise the &lt; added for < would itself become &amp;lt;. For
    // example, a<b&c becomes a&lt;b&amp;c.
    val html = "<html><body><pre style=\"white-space: pre-wrap; font-family: monospace\">" +
        copyText(c).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") +
        "</pre></body></html>"
    // A non-null return is the host's reason for not printing, thrown so the caller shows it as
    // the problem.
    app.printCard(html)?.let { throw IllegalStateException(it) }
}

/** Puts the copy's text on the clipboard; a null copy (the fetch failed) throws with no message. */
private fun copyTextToClipboard(clipboard: ClipboardManager, copy: JsonObject?) {
    // The plain text from copyText goes on the clipboard.
    clipboard.setText(AnnotatedString(copyText(copy ?: throw IOException())))
}
