/*
 * Shows a screen where this device co-signs a restore image that is waiting for its signature. On
 * first composition `load` asks the API for a pending request, fetches the manifest and its
 * `.sig`, and turns the checked result into a `CosignPhase`. The `when` over `phase` draws that
 * phase. From `Ready`, the button runs `sign`: it signs the prepared event, checks it against the
 * manifest, submits it and starts a background image sync. `load` and `sign` report their outcome
 * only by writing `phase`, and any exception becomes `Failed` with a retry button that runs `load`
 * again.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.SessionsApi

import okhttp3.Request

/**
 * Shared by every `CosignButton` border so all buttons have the same corner radius.
 */
private val CosignShape = RoundedCornerShape(10.dp)

@Composable
fun RestoreCosignScreen(app: AppHost, wide: Boolean, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // This single state holds the screen's progress, and both `load` and `sign` write it. Each
    // write recomposes the body below.
    val phase = remember { mutableStateOf<CosignPhase>(CosignPhase.Loading) }
    // Built once per composition. The token is read through the lambda rather than captured, so
    // each API call gets whatever `app.token()` returns at that time.
    val api = remember {
        SessionsApi(app.apiBase, app.http) { app.token().token }
    }

    // Keyed on `Unit`, so the first check runs once when the screen enters composition and not
    // again on recomposition.
    LaunchedEffect(Unit) { load(phase, api, app) }

    Column(Modifier.fillMaxSize().background(Seq1.stone900).testTag("cosign-screen")) {
        Row(
            Modifier.statusBarsPadding()
                .fillMaxWidth()
                .padding(start = 12.dp, end = 16.dp, top = 12.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Closing is allowed in every phase. Leaving composition cancels coroutines started on
            // `scope`, including an unfinished `load` or `sign`.
            Icon(
                Ic.left,
                contentDescription = "Close co-sign",
                tint = Seq1.display(0.4f),
                modifier =
                    Modifier.size(32.dp)
                        .clickable(onClick = onDone)
                        .padding(8.dp)
                        .testTag("cosign-close"),
            )
            Icon(Ic.key, null, tint = Seq1.teal, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(8.dp))
            Text(
                "CO-SIGN RESTORE IMAGE",
                color = Seq1.display(0.7f),
                style = mono(12, tracking = Track.widest),
                modifier = Modifier.weight(1f),
            )
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Seq1.display(0.1f)))

        // `weight(1f)` gives the content area all the height left under the header and divider.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopCenter) {
            // On wide layouts the column is capped at 640dp and centred by the outer `TopCenter`
            // box. Otherwise it spans the full width.
            Column(
                (if (wide) Modifier.widthIn(max = 640.dp) else Modifier)
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Only `Ready` and `Failed` show a button. `Loading`, `Signing` and `Done` show
                // text alone, so signing cannot be started twice while a request is in flight.
                when (val p = phase.value) {
                    CosignPhase.Loading ->
                        Text("Checking what is waiting\u2026", color = Seq1.display(0.6f), style = mono(12))

                    CosignPhase.Nothing ->
                        Text(
                            "No restore image is waiting for your co-signature.",
                            color = Seq1.display(0.7f),
                            style = mono(12),
                            modifier = Modifier.testTag("cosign-nothing"),
                        )

                    is CosignPhase.Ready -> {
                        // The explanation is chosen by `p.arm64`, with one wording for the Mac VM
                        // image and another for the restore-stick image.
                        Text(
                            if (p.arm64) {
                                "A new restore image for the Mac virtual machine (arm64) passed its Secure Boot " +
                                    "test. This device checked its manifest and the box's signature."
                            } else {
                                "A new restore-stick image passed its Secure Boot test. This device checked its " +
                                    "manifest and the box's signature."
                            },
                            color = Seq1.display(0.85f),
                            style = mono(12),
                        )
                        Text(
                            "Version ${p.version}" + (if (p.arm64) " \u00b7 arm64 (Mac VM)" else ""),
                            color = Seq1.display(0.9f),
                            style = mono(12, FontWeight.Bold),
                        )
                        // Only the first 16 characters of each hash are shown, followed by an
                        // ellipsis. A shorter value is shown whole, still with the ellipsis.
                        Text(
                            "Manifest ${p.manifestSha.take(16)}\u2026\n" + "Image ${p.imageSha.take(16)}\u2026",
                            color = Seq1.display(0.6f),
                            style = mono(11),
                        )
                        Text(
                            "Until you co-sign, every device keeps the image it already has.",
                            color = Seq1.display(0.5f),
                            style = mono(11),
                        )
                        // The captured `p` is passed on, so `sign` uses exactly the unsigned event
                        // and manifest that `load` checked.
                        CosignButton("CO-SIGN WITH AMBER", "cosign-sign") {
                            sign(scope, phase, app, api, p)
                        }
                    }

                    CosignPhase.Signing ->
                        Text(
                            "Waiting for Amber\u2026",
                            color = Seq1.display(0.6f),
                            style = mono(12),
                            modifier = Modifier.testTag("cosign-signing"),
                        )

                    is CosignPhase.Done ->
                        Text(
                            "Co-signed. " +
                                "${p.version} becomes the restore image within a minute " +
                                "and devices fetch it.",
                            color = Seq1.teal,
                            style = mono(12, FontWeight.Bold),
                            modifier = Modifier.testTag("cosign-done"),
                        )

                    is CosignPhase.Failed -> {
                        Text(
                            p.message,
                            color = Seq1.amber300,
                            style = mono(12),
                            modifier = Modifier.testTag("cosign-failed"),
                        )
                        // Retry runs the whole `load` again instead of retrying the last step, so
                        // the request and both files are fetched and checked anew.
                        CosignButton("TRY AGAIN", "cosign-retry") {
                            scope.launch { load(phase, api, app) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CosignButton(label: String, tag: String, onClick: () -> Unit) {
    // `clickable` comes before `heightIn` and `padding`, so the touch target includes the padding
    // and is at least 44dp tall.
    Box(
        Modifier.testTag(tag)
            .border(1.dp, Seq1.teal.copy(0.7f), CosignShape)
            .clickable(role = Role.Button, onClickLabel = label.lowercase(), onClick = onClick)
            .heightIn(min = 44.dp)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = Seq1.teal,
            style = mono(11, FontWeight.Bold, tracking = Track.widest),
            maxLines = 1,
        )
    }
}

/**
 * Sets `Loading` first so a retry immediately clears the old message. It then does all network
 * work on `Dispatchers.IO` and assigns the result after `withContext` returns to the caller's
 * context.
 */
internal suspend fun load(
    phase: MutableState<CosignPhase>,
    api: SessionsApi,
    app: AppHost,
) {
    phase.value = CosignPhase.Loading
    phase.value =
        withContext(Dispatchers.IO) {
            // Any throw inside this block, from the API, a fetch, a missing field or the check,
            // becomes `Failed` with the exception's message, or the fallback text when it has
            // none.
            runCatching {
                val r = api.cosignPending()
                // A null response means nothing is pending, which is a normal outcome and not an
                // error.
                if (r == null) {
                    CosignPhase.Nothing
                } else {
                    // `contentOrNull` is null for a JSON null value, and that case falls through
                    // to `error` like a missing key.
                    val manifestUrl =
                        r["manifest_url"]?.jsonPrimitive?.contentOrNull
                            ?: error("The co-sign request names no manifest.")
                    // The file name is the last path segment. For example, `a/b/m.json` gives
                    // `m.json`, and the signature is then fetched as `m.json.sig`. A URL with no
                    // `/` is used whole.
                    val name = manifestUrl.substringAfterLast('/')
                    val base = RestoreCosign.baseFor(r)
                    // The manifest and signature are fetched one after the other before the check.
                    // The value `check` returns becomes the new phase.
                    RestoreCosign.check(
                        r,
                        fetch(app, base, name),
                        fetch(app, base, "$name.sig"),
                        app.identityPubkey,
                    )
                }
            }.getOrElse { CosignPhase.Failed(it.message ?: "Could not load the co-sign request.") }
        }
}

/**
 * The URL is `base + n` with no separator added, so `base` must already end where the name begins.
 * `no-cache` makes any cache revalidate with the server instead of serving a stored copy.
 */
private fun fetch(app: AppHost, base: String, n: String): ByteArray =
    app.http.newCall(Request.Builder().url(base + n).header("Cache-Control", "no-cache").build())
        .execute()
        .use { r ->
            if (!r.isSuccessful) error("Could not fetch $n (HTTP ${r.code}).")
            r.body!!.bytes()
        }

private fun sign(
    scope: CoroutineScope,
    phase: MutableState<CosignPhase>,
    app: AppHost,
    api: SessionsApi,
    r: CosignPhase.Ready,
) {
    // Set before launching so the button disappears at once.
    phase.value = CosignPhase.Signing
    scope.launch {
        phase.value =
            runCatching {
                // `signEvent` runs in the screen scope's context and is not moved to IO. Only the
                // two later steps are.
                val signed = app.signEvent(r.unsigned)
                // The signed event must match the manifest before it is submitted.
                RestoreImage.verifyCosign(
                    signed.toByteArray(Charsets.UTF_8),
                    r.manifest,
                    app.identityPubkey,
                )
                // The submit happens only after verification passes. If verification or the submit
                // throws, `finishCosign` is skipped and `Failed` is shown.
                withContext(Dispatchers.IO) { submitCosign(api, signed) }
                withContext(Dispatchers.IO) { finishCosign(app) }
                // `Done` is reached only after the submit returns and the sync has been launched,
                // though not finished.
                CosignPhase.Done(r.version)
            }.getOrElse { CosignPhase.Failed(it.message ?: "Signing failed.") }
    }
}

/**
 * After a co-sign this device refreshes its restore images in the background, so it fetches the
 * new one once it is published; a failure there does not undo the co-sign.
 */
private fun finishCosign(app: AppHost) {
    // Launched on `app.appScope` instead of the screen's `scope`, and not awaited. `finishCosign`
    // returns at once, and the sync's outcome never reaches `phase`.
    app.appScope.launch { restoreImageSyncResult(app) }
}
