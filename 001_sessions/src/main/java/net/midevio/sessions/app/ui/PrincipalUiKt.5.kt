/*
 * Renders a principal's read-only financial home screen. A suspend load routine fetches the
 * caller's identity, support views, agreement and financial view, and the composable lays these
 * out as a header, a holdings panel, and disclosure and plan cards. Remembered state is written by
 * load, by the back chip and by the signing callbacks, and every recomposition reads it. Load runs
 * again when the viewing flag or the app token changes, and on retry. In viewing mode requests use
 * the View As API and no agreement gate is built, so nothing can be signed.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import net.midevio.kit.core.ApiException
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.PrincipalApi

@Composable
fun PrincipalHomeScreen(
    app: AppHost,
    nav: NavController,
    viewing: Boolean,   // true under View As; disables all signing
    viewAs: ViewAs, practice: PracticeSelection,
) {
    var loading by remember { mutableStateOf(true) }
    var me by remember { mutableStateOf<JsonObject?>(null) }
    var view by remember { mutableStateOf<JsonObject?>(null) }
    var looks by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var agreement by remember { mutableStateOf<JsonObject?>(null) } // not signed yet -> gate the view
    // Message handed to SpinnerOrError. It holds either a fixed access explanation or a raw
    // exception message.
    var note by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Fetches in a fixed order: identity first, since every later call is skipped when it fails.
    // Each network call runs on Dispatchers.IO, and its result is written back to state after it
    // returns.
    suspend fun load() {
        loading = true
        // Under View As the calls go through the View As API instead of the signed-in session.
        val api: PrincipalApi = if (viewing) ViewAs.api(app) else PrincipalSession.api(app)
        runCatching { withContext(Dispatchers.IO) { api.me() } }
            .onSuccess { me = it }
            .onFailure { e ->
                if (e is ApiException && (e.status == 401 || e.status == 403)) {
                    // A 401 or 403 here replaces the server's wording with one fixed sentence. Any
                    // other failure shows the exception message as is.
                    note = "Your access has been withdrawn."; me = null
                } else { note = e.message; me = null }
            }
        // Clearing view before refetching means that if identity fails, no holdings from an
        // earlier load stay on screen.
        view = null
        // Failures of the support views and agreement calls are swallowed as an empty list and
        // null. With a null agreement, a later 403 falls through to the dormant message.
        looks = if (me == null) emptyList()
            else runCatching { withContext(Dispatchers.IO) { objs(api.supportViews(), "views") } }.getOrDefault(emptyList())
        agreement = if (me == null) null
            else runCatching { withContext(Dispatchers.IO) { api.agreement() } }.getOrNull()
        // Without an identity, view stays null and the note from the identity failure is what the
        // user sees.
        if (me == null) { loading = false; return }
        runCatching { withContext(Dispatchers.IO) { api.view() } }
            .onSuccess { view = it; note = null }
            // view() is 403 until the agreement is signed, so this reads as an
            // unexplained access error. Say plainly what is missing while the gate is up.
            .onFailure { e ->
                note = when {
                    // Worked case: view() returns 403 and the agreement's needs_signature is
                    // "true", so the signing message is chosen. The same 403 without that flag
                    // gives the dormant message.
                    e is ApiException && e.status == 403 &&
                            agreement?.s("needs_signature") == "true" ->
                        "Nothing is available until you sign the agreement above."
                    // 403 = dormant until activated.
                    e is ApiException && e.status == 403 ->
                        "Nothing is available yet: your access is dormant until it is activated."
                    else -> e.message
                }
            }
        loading = false
    }
    // Keyed on both values. When the back chip nulls app.token, any running load is cancelled and
    // a fresh one starts.
    LaunchedEffect(viewing, app.token) { load() }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Column {
            Header(viewer = me?.s("name") ?: "-", pillText = "PRINCIPAL", pillColor = C.greenSoft, heading = "Financial Overview")
            if (viewing) {
                // When an Owner views as a principal/couple they can see
                // everything but cannot sign anything.
                Card(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), RoundedCornerShape(6.dp), C.ruleSoft, C.amberSoft) {
                    Text("Viewing only. Nothing you see here can be signed or acted on from your side; you are in ${me?.s("name") ?: "this principal's"} account.",
                        Modifier.padding(8.dp), color = C.amber, fontSize = 10.sp)
                }
            }
            // weight(1f) gives this column the height left between the header and the tab strip,
            // and lets it scroll.
            Column(Modifier.weight(1f).padding(12.dp).verticalScroll(rememberScrollState())) {
                nav.status?.let { ResourceDenial(it, nav) { BackChip { nav.downTo() } } }
                // While a resource denial is showing, the rest of the column's content is skipped.
                if (nav.status != null) return@Column
                SpinnerOrError(loading, note, retry = { scope.launch { load() } }) {
                    val sub = run {
                        val name = view?.s("display_name") ?: ""
                        // Example: display_name "Family Trust" with no as_of gives "Family Trust |
                        // -". A missing or empty name gives the fallback line.
                        if (name.isNotEmpty()) "$name | ${view?.s("as_of") ?: "-"}" else "Your inheritance-account adviser | read-only"
                    }
                    BackChip { app.token = null; me = null; view = null }
                    if (viewing) ViewingBanner("principal", app) { app.token = null }
                    Text(sub, color = C.inkFaint, fontSize = 11.sp)
                    DemoBanner(me, looks, app, practice, openGender = { nav.value = Route.Gender })

                    @Suppress("UNCHECKED_CAST")
                    val gate = if (viewing) null else MeGate(me, agreement, surface = { st, len -> note = "Signing failed ($st): ${len.take(80)}" })
                    // After signing, the view is read again and the note cleared, so the signing
                    // message no longer shows.
                    gate?.let { AgreementGate(it) { _ -> view = gate.api.view(); note = null } }

                    // Rows are rebuilt on each recomposition from the holdings array of the
                    // current view.
                    val rows = objs(view, "holdings").map { h ->
                        Row5(h.s("holding_key"), h.s("label"), h.s("kind"),
                             h.s("read_only_note"), fmt(h.objOrNull("balance")), notes = h.objOrNull("note"))
                    }
                    Panel("YOUR HOLDINGS (READ-ONLY)") {
                        RowsHead()
                        rows.forEach { RowsBody(it) }
                        // Shows how much of the book the list covers.
                        CompletenessRow(view)
                    }
                    PrincipalHalCard(view?.objOrNull("disclosures"))
                    PrincipalDisclosurePacksCard(view)
                    PrincipalPlanCard(view, app)
                }
            }
            TabStrip(tabsFor(Role.PRINCIPAL, viewing), current = Surface.HOME) { /* nav not wired */ }
        }
    }
}
