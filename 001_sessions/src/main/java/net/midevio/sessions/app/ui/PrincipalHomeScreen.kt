/*
 * Renders a principal's access screen in Compose. `load` reads the agreement, the account record,
 * the support looks and the task view through one api chosen by `viewing`, and stores each result
 * in remembered state that the layout below reads. It runs once on entry, again on REFRESH, and
 * again after an unsigned agreement is signed. While viewing, support looks are skipped, sign-out
 * is hidden, and an unsigned agreement is only reported as text. Every call in `load` is caught,
 * so failures end up as a message in `note`.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.IOException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import net.midevio.kit.core.npubOf
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost

/**
 * Square corners, used for the border of each grant card.
 */
private val PShape = RoundedCornerShape(0.dp)

/** The principal's own surface: who they are, every grant, and what they can see. `viewing` shows the same surface for someone else, read-only. */
@Composable
fun PrincipalHomeScreen(app: AppHost, onSignOut: () -> Unit, viewing: Boolean = false, onBack: (() -> Unit)? = null) {
  // Used by REFRESH and by the agreement callback, which call `load` outside the LaunchedEffect.
  val scope = rememberCoroutineScope()
  // Only its pubkey is read, to name the signed-in principal before or without `me`.
  val active by PrincipalSession.state.collectAsState()
  var me by remember { mutableStateOf<JsonObject?>(null) }
  var view by remember { mutableStateOf<JsonObject?>(null) }
  var agreement by remember { mutableStateOf<JsonObject?>(null) }
  var note by remember { mutableStateOf<String?>(null) }
  // Starts true so the first frame shows the checking line before `load` has run.
  var loading by remember { mutableStateOf(true) }
  // Times support has looked at this account.
  var looks by remember { mutableStateOf<List<JsonObject>>(emptyList()) }

  // The principal calls: on the view token while viewing, else on the signed-in session.
  val api = remember(viewing) { if (viewing) ViewAs.api(app) else PrincipalSession.api(app) }

  // Reads everything the screen shows; run again after the agreement changes.
  suspend fun load() {
    // Clears the old message, but later steps may set it again, and the last failure wins: a
    // failed agreement read is replaced by a failed looks read.
    loading = true
    note = null
    try {
      // A failed agreement read does not stop the account reads that follow.
      val a = api.agreement()
      agreement = a
    } catch (_: IOException) { agreement = null; note = "The network is unreachable." }
    catch (t: Throwable) { agreement = null; note = t.message ?: "The agreement could not be read." }

    // A read-only look at someone else reads their record and their view. `looks` is only fetched
    // in the own-account path below.
    if (viewing) {
      // `me` and `view` share one try: if `me` fails, `view` is not read; if `view` fails, the new
      // `me` is kept.
      try {
        me = api.me()
        view = api.view()
      } catch (t: Throwable) {
        note = t.message ?: "That person could not be read."
      }
      loading = false
      // Leaves `looks` as it was, so the support-look list is never fetched for someone else.
      return
    }

    // On failure `me`, `looks` and `view` are not reset, so a failed REFRESH keeps showing the
    // previous values next to the note.
    try {
      me = api.me()
    } catch (_: IOException) {
      note = "The network is unreachable, so your grants cannot be read."
      loading = false
      return
    } catch (t: Throwable) {
      note = t.message ?: "Your grants could not be read."
      loading = false
      return
    }
    try {
      // A failed read leaves an empty list, which shows as "Never.", and says why in the note.
      looks = api.supportViews().objs("views")
    } catch (t: Throwable) { looks = emptyList(); note = t.message ?: "Support looks could not be read." }
    try {
      // A failed read keeps any earlier `view` and leaves `note` alone.
      view = api.view()
    } catch (_: Throwable) { /* nothing to see yet is not a failure */ }
    loading = false
  }

  // Keyed on Unit, so it runs once when the screen enters composition, not on recomposition.
  LaunchedEffect(Unit) { load() }

  Column(
    modifier = Modifier.fillMaxSize().background(Seq1.stone900).testTag("principal-home"),
    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
  ) {
    // `onBack` takes precedence. For example, viewing with no `onBack` gives "Back to me" with the
    // sign-out tag, and closing calls `onSignOut`.
    PTopBar(
      title = if (viewing) "THEIR ACCESS" else "YOUR ACCESS",
      closeLabel = onBack?.let { "Back to your chats" } ?: if (viewing) "Back to me" else "Sign out",
      closeTag = onBack?.let { "principal-back" } ?: "principal-signout",
      onClose = onBack ?: onSignOut,
      trailing = {
        PButton("REFRESH", "principal-refresh", colour = Seq1.display(0.6f)) { scope.launch { load() } }
      },
    )
    // weight(1f) gives the scrolling body all the height left below the top bar.
    Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopCenter) {
      Column(
        modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth()
          .verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        // Local copies of delegated state so the null checks below smart-cast.
        val subject = me
        // While viewing, the pubkey comes from the fetched record. Otherwise it comes from the
        // session, so it shows even before `me` loads.
        val who = if (viewing) {
          subject?.s("pubkey") ?: ""
        } else {
          active?.pubkey.orEmpty()
        }
        // Shows "Signed in" until the record arrives. A blank label falls back to "Principal",
        // giving, for example, "Principal · <role>".
        val whoLine = when (val m = subject) {
          null -> "Signed in"
          else -> "${m.s("label").ifBlank { "Principal" }} · ${m.s("role")}"
        }
        Text(whoLine, color = Seq1.display(0.9f), style = mono(13, FontWeight.Bold), modifier = Modifier.testTag("principal-who"))
        if (who.isNotEmpty()) {
          val npub = npubOf(who)
          // Shortens the npub to its first 16 and last 8 characters around an ellipsis.
          Text("${npub.take(16)}…${npub.takeLast(8)}", color = Seq1.display(0.5f), style = mono(11))
        }

        if (loading) Text("Checking your access…", color = Seq1.display(0.6f), style = mono(12))

        // An agreement still awaiting a signature is shown first.
        agreement?.takeIf { it.s("needs_signature") == "true" }?.let { a ->
          if (viewing) {
            Text("They have not signed the agreement yet: nothing works for them until they do.", color = Seq1.amber300, style = mono(11), modifier = Modifier.testTag("principal-agreement-unsigned"))
          } else {
            // Signing reloads, so the agreement then moves from this top slot to the bottom panel.
            PrincipalAgreementPanel(app, a) { scope.launch { load() } }
          }
        }

        if (subject != null) {
          Text("GRANTS", color = Seq1.display(0.45f), style = mono(10, tracking = Track.widest), modifier = Modifier.padding(top = 8.dp))
          val grants = subject.objs("grants")
          if (grants.isEmpty()) Text("No grants yet.", color = Seq1.display(0.6f), style = mono(12))
          for (g in grants) {
            // The status text is turned into a display word and tint, destructured from a pair.
            val (word, tint) = statusLine(g.s("status"))
            Column(
              modifier = Modifier.fillMaxWidth().border(1.dp, Seq1.display(0.12f), PShape).padding(12.dp).testTag("principal-grant-${g.s("grant_id")}"),
              verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
            ) {
              Text(word, color = tint, style = mono(10, FontWeight.Bold, Track.widest), modifier = Modifier.testTag("principal-grant-status"))
              // Compartments are joined with commas and capabilities with middle dots, one line
              // each.
              Text(g.list("compartments").joinToString(", "), color = Seq1.display(0.85f), style = mono(12))
              Text(g.list("capabilities").joinToString(" · "), color = Seq1.display(0.5f), style = mono(10))
            }
          }
        }

        val readOnly = view
        if (readOnly != null) {
          Text("WHAT YOU CAN SEE", color = Seq1.display(0.45f), style = mono(10, tracking = Track.widest), modifier = Modifier.padding(top = 8.dp))
          val tasks = readOnly.objs("tasks")
          // Plural only when the count is not 1: 1 gives "1 task", while 0 and 3 give "0 tasks"
          // and "3 tasks".
          Text("${tasks.size} task${if (tasks.size == 1) "" else "s"} in ${readOnly.list("compartments").joinToString(", ")}", color = Seq1.display(0.6f), style = mono(11), modifier = Modifier.testTag("principal-view-count"))
          for (t in tasks) {
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
              Text(t.s("title"), color = Seq1.display(0.85f), style = mono(12))
              // Status and priority are lowercased for display, and the system is shown as
              // returned.
              Text("${t.s("system")} · ${t.s("status").lowercase()} · ${t.s("priority").lowercase()}", color = Seq1.display(0.45f), style = mono(10))
            }
          }
        }

        val account = me
        // Hidden while viewing and until the record has loaded. So when `me` fails, the "Never."
        // line does not appear wrongly.
        if (account != null && !viewing) {
          Text("WHEN SUPPORT HAS LOOKED AT YOUR ACCOUNT", color = Seq1.display(0.45f), style = mono(10, tracking = Track.widest), modifier = Modifier.padding(top = 8.dp))
          // An empty list means either no looks or a failed read; the note tells the two apart.
          if (looks.isEmpty()) {
            Text("Never.", color = Seq1.display(0.6f), style = mono(11), modifier = Modifier.testTag("principal-looks-none"))
          }
          for (l in looks) {
            Text(lookLine(l), color = Seq1.display(0.7f), style = mono(11), modifier = Modifier.testTag("principal-look-${l.s("view_id")}"))
          }
        }

        // Only one message is ever shown: the last one `load` set.
        note?.let { Text(it, color = Seq1.amber300, style = mono(12), modifier = Modifier.testTag("principal-note")) }

        if (!viewing) {
          // A signed agreement is shown below the content with an empty callback, so actions there
          // do not reload the screen.
          agreement?.takeIf { it.s("needs_signature") != "true" }?.let {
            Spacer(Modifier.height(8.dp))
            PrincipalAgreementPanel(app, it) {}
          }
          Spacer(Modifier.height(12.dp))
          PButton("SIGN OUT", "principal-signout-button", colour = Seq1.display(0.6f)) { onSignOut() }
        } else {
          // Viewing has no sign-out button; this space stands in for it at the end of the scroll.
          Spacer(Modifier.height(96.dp))
        }
      }
    }
  }
}
