/*
 * Shows the people the owner has given access and a full-screen sheet to add one or change one.
 * PrincipalsScreen holds the loaded People, a load-problem text and the open-sheet key. load fills
 * the first two off the main thread, and any non-null key swaps the list for PersonSheet. In the
 * sheet, form state is remembered per person key. Save, switch-on and remove each turn that state
 * into drafts, which personSheetSign drafts, signs through the host and submits one at a time,
 * then reloads the list through onReload. Chat-space state is fetched apart by loadSpace, and a
 * shared busy flag disables the save, switch-on, space and view-as buttons while work runs.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.SessionsApi

/**
 * People: everyone the owner has given access, with a sheet to add a person or change one. The
 * list loads from the owner API; every change is a draft the owner's signer signs, then submits.
 */
@Composable
fun PrincipalsScreen(app: AppHost, wide: Boolean, onBack: () -> Unit) {
    // The REFRESH link launches its reloads in this scope. Compose cancels them when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // The owner client; the token lambda is called for each request, so a refreshed token is used.
    val api = remember(app) { SessionsApi(app.apiBase, app.http) { app.token().token } }
    // Null until the first load lands.
    val people = remember { mutableStateOf<People?>(null) }
    // Holds the last load failure. load clears it only on success, so after a failed refresh the
    // earlier list stays on screen beside this text.
    val loadProblem = remember { mutableStateOf<String?>(null) }
    // The open sheet: "" adds a person, a pubkey opens that person, null shows the list.
    val open = remember { mutableStateOf<String?>(null) }
    // Keyed on api, which is itself remembered per app, so the first load runs once per host and
    // restarts only if the host changes.
    LaunchedEffect(api) { load(api, people, loadProblem) }

    // Read once into a local so the null check below smart-casts and the sheet gets a stable key
    // for this composition.
    val key = open.value
    if (key != null) {
        // Back closes the sheet before it leaves the screen.
        PlatformBackHandler { open.value = null }
        // The person is looked up in the latest list on every recomposition, so the sheet sees
        // fresh data after onReload. When no entry has the key, person is null and the sheet shows
        // the add form.
        PersonSheet(
            app, api, wide,
            person = people.value?.people?.firstOrNull { it.pubkey == key },
            areas = people.value?.areas.orEmpty(),
            onReload = { load(api, people, loadProblem) },
            onClose = { open.value = null },
        )
        // Returning here keeps the list out of composition while a sheet is open, so its scroll
        // position and History state start fresh when the sheet closes.
        return
    }

    Column(Modifier.fillMaxSize().background(Seq1.stone900).testTag("principals")) {
        RecoverHeader("PEOPLE", "Back", "principals-back", onBack) {
            RecoverHeaderActions(scope, api, people, loadProblem, open)
        }
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopCenter) {
            // On wide layouts the content is capped at 720dp and centred by the Box's TopCenter
            // alignment; narrow layouts use the full width.
            Column(
                Modifier.let { if (wide) it.widthIn(max = 720.dp) else it }.fillMaxWidth()
                    .verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                val p = people.value
                // Shows "Loading…" until the first successful load, and afterwards the count from
                // countLine.
                Text(
                    if (p == null) "Loading…" else countLine(p.people),
                    color = Seq1.display(0.6f),
                    style = mono(11),
                    modifier = Modifier.testTag("principals-count"),
                )
                loadProblem.value?.let {
                    Text(it, color = Seq1.amber300, style = mono(11), modifier = Modifier.testTag("principals-problem"))
                }
                // Rows and history appear only after a load has succeeded. If the first load
                // fails, the screen shows only the loading text and the problem.
                if (p != null) {
                    // Tapping a row sets the open key to that pubkey, which switches this screen
                    // to the sheet on the next recomposition.
                    p.people.forEach { person -> PersonRow(person) { openPerson(person, open) } }
                    History(p)
                }
            }
        }
    }
}

/**
 * The sheet for adding a person (person == null) or changing one: who, what they are, what they
 * can see and when, then save; for an existing person also their agreement and chat space,
 * view-as, and removal. The form resets when the person changes.
 */
@Composable
private fun PersonSheet(
    app: AppHost,
    api: SessionsApi,
    wide: Boolean,
    person: Person?,
    areas: List<Area>,
    onReload: suspend () -> Unit,
    onClose: () -> Unit,
) {
    // Sign and space jobs launch here. Closing the sheet removes it from composition, which
    // cancels any job still running.
    val scope = rememberCoroutineScope()
    // Epoch seconds, recomputed on each recomposition and passed to endsText. For example, 12_345
    // ms gives 12.
    val now = System.currentTimeMillis() / 1000
    // Every add form shares the key "", so the form resets only when switching between people or
    // between adding and editing.
    val key = person?.pubkey ?: ""
    // Starts blank for both forms, but only the add form shows a field for it. Editing never reads
    // it, because canSave and the drafts go by person.
    val npub = remember(key) { mutableStateOf("") }
    val name = remember(key) { mutableStateOf(person?.label ?: "") }
    // A new person defaults to Developer; an existing person keeps their stored preset.
    val preset = remember(key) { mutableStateOf(person?.preset ?: Preset.Developer) }
    // The ticked areas are the union of the areas of every open grant.
    val picked = remember(key) { mutableStateOf(person?.openGrants?.flatMap { it.areas }?.toSet() ?: emptySet()) }
    // Standby: the person has open grants, but none of them is live yet.
    val standby = remember(key) {
        // Grant statuses ["dormant", "dormant"] give true, ["dormant", "live"] give false, and no
        // open grants or no person give false.
        mutableStateOf(person?.openGrants?.let { gs -> gs.isNotEmpty() && gs.none { it.status == "live" } } ?: false)
    }
    // busy, line and lineColour are not keyed, so a running job's busy flag and status text
    // outlive a key change within the same sheet.
    val busy = remember { mutableStateOf(false) }
    val line = remember { mutableStateOf("") }
    val lineColour = remember { mutableStateOf(Seq1.display(0.5f)) }
    // Keyed so an armed removal or space-removal confirmation never carries over to a different
    // person.
    val confirmRemove = remember(key) { mutableStateOf(false) }
    val space = remember(key) { mutableStateOf<JsonObject?>(null) }
    val confirmSpace = remember(key) { mutableStateOf(false) }
    // Reruns when the key changes. For the add form loadSpace returns at once and space stays
    // null.
    LaunchedEffect(key) { loadSpace(person, api, space) }

    Column(
        Modifier.fillMaxSize().background(Seq1.stone900)
            .testTag(if (person == null) "people-add-sheet" else "people-sheet"),
    ) {
        // The header shows the person's name uppercased when editing; its back action closes the
        // sheet, as the platform back handler does.
        RecoverHeader(
            if (person == null) "ADD PERSON" else person.name.uppercase(),
            "Back to people", "people-sheet-back", onClose,
        )
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            Column(
                Modifier.let { if (wide) it.widthIn(max = 720.dp) else it }.fillMaxWidth()
                    .verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Only a new person needs a public key, so the WHO card with the npub field
                // replaces the plain name field.
                if (person == null) {
                    RecoverCard("WHO", "people-who") { PersonSheetBlock(npub, app, name, line, lineColour, this) }
                } else {
                    RecoverCard("NAME", "people-name") { NameField(name) }
                }
                // Picking a preset also resets the standby choice in the WHEN card to that
                // preset's default.
                RecoverCard("WHAT THEY ARE", "people-preset") { PresetChoices(preset, standby) }
                RecoverCard("WHAT THEY CAN SEE", "people-areas") { AreaChoices(areas, picked, preset) }
                RecoverCard("WHEN", "people-when") {
                    PrincipalStatusContent(person, standby, now, scope, api, app, onReload, busy, line, lineColour)
                }
                // Editing needs no npub; a name is always needed, and nothing saves while busy.
                val canSave = !busy.value && (person != null || npub.value.isNotBlank()) && name.value.isNotBlank()
                // The hint beside the button says how many signatures the save will ask for.
                RecoverActionRow(text = { SaveHint(person) }) {
                    SaveButton(
                        person, canSave, scope, app, api, onReload, npub, name, preset, picked, standby,
                        onClose, line, busy, lineColour,
                    )
                }
                // Shows the status text that the sign, scan and space actions write, in the colour
                // they chose.
                StatusSlot(line.value, "people-sheet-status", lineColour.value)
                // Removed people get no space, view-as or remove actions.
                if (person != null && !person.removed) {
                    RecoverCard("AGREEMENT AND CHAT SPACE", "people-space") {
                        // The trailing empty lambda fills the row's leading slot with nothing, so
                        // only the create or remove button shows.
                        spaceSection(person, space, scope, api, busy, lineColour, line, confirmSpace) {}
                    }
                    RecoverCard("VIEW AS", "people-view-as") {
                        viewAsSection(person, scope, app, busy, lineColour, line) {}
                    }
                    // Two taps are needed: the first only changes this label, and the second signs
                    // the removal.
                    RecoverLink(
                        if (confirmRemove.value) "TAP AGAIN TO REMOVE ${person.name.uppercase()} FOR GOOD"
                        else "REMOVE THIS PERSON \u25b8",
                        "people-remove",
                    ) { removeOnClick(person, confirmRemove, scope, space, api, line, busy, lineColour, onReload, app) }
                }
            }
        }
    }
}

/**
 * One person row: the name in bold mono with an uppercased status dot,
 * and the person's summary line below.
 */
@Composable
private fun PersonRow(p: Person, onOpen: () -> Unit) {
    // The same status word gives both the dot's label and, through statusColour, its colour.
    val word = statusWord(p)
    // The row's height is fixed at 64dp. Both texts are single-line with ellipsis, so long names
    // or summaries never grow a row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .background(Seq1.display(0.03f), RecoverCardShape)
            .border(1.dp, Seq1.display(0.10f), RecoverCardShape)
            .clickable(role = Role.Button, onClickLabel = "open ${p.name}", onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag("person-${p.pubkey}"),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                p.name,
                style = mono(12, FontWeight.Bold),
                color = Seq1.display(if (p.removed) 0.45f else 0.9f),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            StateDot(word.uppercase(), statusColour(word))
        }
        Text(
            summary(p),
            style = mono(11),
            color = Seq1.display(0.55f),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Counts people whose status word is exactly "Active". Three people with two active give "3 people
 * · 2 active", one person gives "1 person · …", and an empty list gives "0 people · 0 active".
 */
fun countLine(people: List<Person>): String {
    val active = people.count { statusWord(it) == "Active" }
    return "${people.size} ${if (people.size == 1) "person" else "people"} · $active active"
}

/** Glyph cell widths, so a marker and its gap line up across rows. */
private val MARK: Dp = 14.dp
/**
 * Together the two widths give the 24dp indent that lines an explanation up under its title.
 */
private val MARK_GAP: Dp = 10.dp

/** A tappable choice row: a radio-style marker, a title, and an optional explanation line. */
@Composable
private fun ChoiceRow(on: Boolean, title: String, tag: String, explain: String? = null, onPick: () -> Unit) {
    // The whole row is one selectable target with the radio-button role. The 44dp minimum height
    // keeps it easy to tap even without an explanation line.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .selectable(selected = on, role = Role.RadioButton, onClick = onPick)
            .heightIn(min = 44.dp)
            .padding(vertical = 8.dp)
            .testTag(tag),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Box(
                Modifier
                    .size(MARK)
                    .border(1.5.dp, if (on) Seq1.teal else Seq1.display(0.35f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The filled inner dot is drawn only for the selected row; unselected rows show an
                // empty grey ring.
                if (on) Box(Modifier.size(6.dp).background(Seq1.teal, CircleShape))
            }
            Spacer(Modifier.width(MARK_GAP))
            Text(
                title,
                style = mono(12, weight = if (explain != null) FontWeight.Bold else FontWeight.Normal),
                color = Seq1.display(if (on) 0.9f else 0.6f),
            )
        }
        if (explain != null) {
            // Indented by MARK plus MARK_GAP so the explanation starts under the title, not under
            // the marker.
            Text(
                explain,
                style = mono(10),
                color = Seq1.display(0.45f),
                modifier = Modifier.padding(start = MARK + MARK_GAP, top = 2.dp),
            )
        }
    }
}

/**
 * A checkbox-style area chip. When on it gets a faint teal fill, a teal border and a filled
 * square; when off it is transparent with a grey outline.
 */
@Composable
private fun AreaChip(
    label: String,
    on: Boolean,
    tag: String,
    onToggle: () -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    Row(
        modifier =
            Modifier.height(36.dp)
                .clip(shape)
                .background(
                    if (on) {
                        Seq1.Teal.copy(alpha = 0.08f)
                    } else {
                        Color.Transparent
                    },
                )
                .border(
                    1.dp,
                    if (on) Seq1.Teal.copy(alpha = 0.5f) else Seq1.display(0.15f),
                    shape,
                )
                .toggleable(
                    value = on,
                    role = Role.Checkbox,
                    onValueChange = { onToggle() },
                )
                .padding(horizontal = 12.dp)
                .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier =
                Modifier.size(12.dp)
                    .border(
                        1.5.dp,
                        if (on) Seq1.Teal else Seq1.display(0.35f),
                        RoundedCornerShape(3.dp),
                    ),
            contentAlignment = Alignment.Center,
        ) {
            if (on) {
                Box(
                    modifier =
                        Modifier.size(6.dp).background(Seq1.Teal, RoundedCornerShape(1.dp)),
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Text(
            text = label,
            color = if (on) Seq1.display(0.9f) else Seq1.display(0.6f),
            maxLines = 1,
            style = mono(11),
        )
    }
}

/**
 * Maps a status word to a colour. Active is teal, the three waiting states are amber and Removed
 * is red. Any other word, such as one statusWord might add later, falls back to dim grey.
 */
fun statusColour(word: String): Color =
    when (word) {
        "Active" -> Seq1.Teal
        "Starts later", "Standby", "Waiting for their signature" -> Seq1.Amber300
        "Removed" -> Seq1.Red400
        else -> Seq1.display(0.45f)
    }

// Collapsible audit history: when open, shows whether the audit chain is intact
// and the first 20 audit lines.
@Composable
private fun History(p: People) {
    // Not keyed, so the open or closed state lasts until the list leaves composition, for example
    // when a sheet opens.
    var shown by remember { mutableStateOf(false) }
    RecoverLink(if (shown) "HIDE HISTORY" else "HISTORY ▸", "people-history") { shown = !shown }
    // When collapsed, only the toggle link is drawn.
    if (!shown) return
    // The first line reports whether the audit chain is intact, and how many changes it holds; a
    // broken chain is shown in red.
    Text(
        if (p.auditIntact) "✓ ${p.auditEntries} changes recorded, none altered since."
        else "✕ The history has been altered: tell Claude.",
        style = net.midevio.kit.ui.mono(11),
        color = if (p.auditIntact) Seq1.display(0.6f) else Seq1.red400,
        modifier = Modifier.testTag("principals-audit-chain"),
    )
    // Shows at most the first 20 audit entries, in the order the parsed list holds them.
    p.audit.take(20).forEach { a ->
        Text(
            "${a.who}: ${auditWords(a.action)}",
            style = net.midevio.kit.ui.mono(10),
            color = Seq1.display(0.45f),
        )
    }
}

/** Explains a failed space setup in plain words. */
fun spaceProblem(e: Throwable): String {
    // Checks run top to bottom on substrings of the message and the first match wins. A null
    // message becomes "", which falls through to the generic text. Unknown messages are cut to 160
    // characters, so a long server error cannot flood the status line.
    val message = e.message.orEmpty()
    return when {
        message.contains("agreement_unsigned") ->
            "They have not signed the agreement yet. Ask them to open Sessions and sign it first."
        message.contains("no_live_chat_grant") ->
            "Give them chat access first (Friend, or Developer), then set up their space."
        message.contains("already_has_environment") ->
            "They already have a chat space."
        message.contains("not_a_principal") ->
            "Save this person first."
        else -> "Could not set it up: ${message.take(160)}"
    }
}

/**
 * Parses the owner API's principals answer into People. On success it replaces the list and clears
 * the problem. On failure it keeps the old list and shows the error, with "no answer" when the
 * exception has no message.
 */
internal suspend fun load(
        api: net.midevio.sessions.core.SessionsApi,
        people: MutableState<People?>,
        loadProblem: MutableState<String?>,
) {
    // Fetch and parse off the main thread.
    runCatching { withContext(Dispatchers.IO) { parsePeople(api.principals()) } }
            .onSuccess {
                people.value = it
                loadProblem.value = null
            }
            .onFailure { error ->
                loadProblem.value =
                        "Could not load people: ${error.message ?: "no answer"}. Tap REFRESH."
            }
}

/**
 * The header's actions: a refresh link and the button that opens the add form.
 */
@Composable
private fun RowScope.RecoverHeaderActions(
        scope: kotlinx.coroutines.CoroutineScope,
        api: net.midevio.sessions.core.SessionsApi,
        people: MutableState<People?>,
        loadProblem: MutableState<String?>,
        open: MutableState<String?>,
) {
    RecoverLink("REFRESH", "principals-refresh") {
        // Each tap starts its own load; if several overlap, whichever finishes last sets the
        // state.
        scope.launch { load(api, people, loadProblem) }
    }
    RecoverButton(
            "ADD PERSON",
            "people-add",
            onClick = { open.value = "" },
    )
}

private fun openPerson(person: Person, open: MutableState<String?>) {
    // Opening by pubkey lets the sheet look the person up again after each reload.
    open.value = person.pubkey
}

// Picks the person's environment that is still creating, booting or running; any failure clears it.
internal suspend fun loadSpace(person: Person?, api: SessionsApi, space: MutableState<JsonObject?>) {
    // The add form has no person and so no space; space keeps its current value.
    if (person == null) return

    val r =
        try {
            withContext(Dispatchers.IO) {
                api.principalEnvs()
            }
        }
        catch (_: Throwable) {
            // Any error is treated as "no space", so the section shows the set-up button, not an
            // error.
            null
        }
    // Matches on npub, not pubkey. For environments [{other, running}, {this npub, stopped}, {this
    // npub, booting}] the third is picked; if none match, space becomes null.
    space.value = r?.let { objs(it, "environments") }?.firstOrNull {
        f ->
        s(f, "principal") == person.npub &&
        s(f, "status") in setOf("creating", "booting", "running")
    }
}

// Destroys the space (everything, with [force]), reloads it and describes what the teardown check reported.
internal suspend fun removeSpace(space: MutableState<JsonObject?>, api: SessionsApi, person: Person, force: Boolean): String {
    // With no space loaded, it returns "" at once and never calls the API.
    val id = space.value?.let { f ->
    s(f, "env_id") }
    ?: return ""
    val r =
        withContext(Dispatchers.IO) {
            // Runs off the main thread. Exceptions from the destroy call are not caught here and
            // reach the caller.
            api.principalEnvDestroy(id, force)
        }
    val report = r["report"] as? JsonObject
    // The space is reloaded before the report is read, so the UI shows the state after teardown
    // whatever the report says.
    loadSpace(person, api, space)
    // With a report such as {nothing_left: "true", teardown_secs: "3.217"} the text ends
    // "(3.21s)." because take(4) keeps the first four characters. Any other report lists the
    // server's "left" entries joined by commas, and is empty when none are given.
    return if (report !== null && s(report, "nothing_left") == "true") {
        "Chat space removed: nothing left behind (" +
            "${s(report, "teardown_secs").take(4)}s)."
    } else {
        "Chat space removed, but the check found leftovers: " +
            "${((report?.get("server") as? JsonObject)?.let {
                    o ->
                    o.list("left")
                    } ?: emptyList()
                        ).joinToString(", ")}. The sweep will clear them."
    }
}

private fun enterNpub(npub: MutableState<String>, text: String) {
    // Trims only surrounding whitespace; the key's format is not checked here.
    npub.value = text.trim()
}

// Drops a leading "nostr:" scheme as well as surrounding whitespace.
private fun enterNpubLink(npub: MutableState<String>, text: String) {
    // "  nostr:npub1abc " becomes "npub1abc". The trim runs first so leading spaces cannot hide
    // the prefix.
    npub.value = text.trim().removePrefix("nostr:")
}

private fun showLine(line: MutableState<String>, lineColour: MutableState<Color>, text: String) {
    // Used for scan errors, so they show in amber in the sheet's status slot.
    line.value = text
    lineColour.value = Seq1.Amber300
}

private fun enterName(name: MutableState<String>, text: String) {
    name.value = text
}

@Composable
private fun ColumnScope.NameField(name: MutableState<String>) {
    // Edits the name in place; the Name placeholder and test tag identify the field.
    PField(
        name.value,
        { name.value = it },
        "Name",
        "people-name-field",
    )
}

@Composable
private fun ColumnScope.PresetChoices(preset: MutableState<Preset>, standby: MutableState<Boolean>) {
    Column {
        // Offers every preset in declaration order. Picking one also overwrites standby with that
        // preset's default, so the WHEN choice must be made after the preset.
        for (p in Preset.entries) {
            ChoiceRow(
                on = p == preset.value,
                title = p.title,
                tag = "people-preset-${p.name.lowercase()}",
                explain = p.explain,
                onPick = {
                    preset.value = p
                    standby.value = p.standby
                },
            )
        }
    }
}

@Composable
private fun ColumnScope.AreaChoices(
    areas: List<Area>,
    picked: MutableState<Set<String>>,
    preset: MutableState<Preset>,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (a in areas) {
            // The chip's on value is captured here, and the toggle flips from it. With {a} picked,
            // tapping b gives {a, b}, and tapping a again gives {b}.
            val on = picked.value.contains(a.code)
            AreaChip(
                label = a.label,
                on = on,
                tag = "people-area-${a.code}",
                onToggle = {
                    picked.value = if (on) picked.value - a.code else picked.value + a.code
                },
            )
        }
    }
    // Says, in so many words, what this combination grants.
    Text(
        text = canDoText(preset.value, picked.value),
        modifier = Modifier.testTag("people-can"),
        color = Seq1.display(0.6f),
        style = mono(11),
    )
}

// The person sheet's status rows, the switch-on and save actions, and the hint text shown beside them.
@Composable
private fun ColumnScope.PrincipalStatusContent(
    person: Person?, standby: MutableState<Boolean>, now: Long,
    scope: kotlinx.coroutines.CoroutineScope, api: SessionsApi, app: AppHost,
    onReload: suspend () -> Unit, busy: MutableState<Boolean>,
    line: MutableState<String>, lineColour: MutableState<Color>,
) {
    // One row per state; picking a row sets the standby flag.
    Column {
        // The two rows are opposite views of one boolean, so exactly one is always selected.
        ChoiceRow(
            on = !standby.value,
            title = "Active now",
            tag = "people-when-active",
            onPick = { standby.value = false },
        )
        ChoiceRow(
            on = standby.value,
            title = "On standby: nothing works until you switch it on",
            tag = "people-when-standby",
            onPick = { standby.value = true },
        )
    }

    // When the current grant ends (if known), followed by what saving does.
    val cur = person?.current
    // A missing current grant, or a blank result from endsText, drops the first part. Then only
    // the fixed 90-day sentence shows.
    val ends = cur?.let { endsText(it.expiresAt, now) }?.takeIf { it.isNotBlank() }
    val quiet = listOf(ends, "Saving gives 90 days from today.")
        .filterNotNull()
        .joinToString(" · ")
    Text(
        quiet,
        color = Seq1.display(0.45f),
        style = mono(10),
        modifier = Modifier.testTag("people-ends"),
    )

    // A dormant grant can be switched on directly.
    val parked = person?.openGrants?.firstOrNull { it.status == "dormant" }
    if (parked != null) {
        RecoverActionRow(text = { Text("They are on standby now.", color = Seq1.amber300, style = mono(11)) }) {
            RecoverButton(
                "SWITCH ON",
                "people-switch-on",
                enabled = !busy.value,
            ) {
                // Switching on is a single signed draft. It reloads the list but does not close
                // the sheet.
                personSheetSign(scope, line, busy, lineColour, onReload, app, api, listOf(switchOnDraft(parked)), "Switched on: they can see their areas now.")
            }
        }
    }
}

@Composable
private fun RowScope.SaveHint(person: Person?) {
    // How many signatures saving will ask for.
    Text(
        buildString {
            // Adding asks for two signatures and changing asks for one, to match the drafts that
            // save builds.
            append(if (person == null) "Two signatures: one to add them, one for their access." else "One signature changes their access.")
        },
        color = Seq1.display(0.45f),
        style = mono(10),
    )
}

@Composable
private fun SaveButton(
    person: Person?, canSave: Boolean, scope: CoroutineScope, app: AppHost, api: SessionsApi,
    onReload: suspend () -> Unit, npub: MutableState<String>, name: MutableState<String>,
    preset: MutableState<Preset>, picked: MutableState<Set<String>>, standby: MutableState<Boolean>,
    onClose: () -> Unit, line: MutableState<String>, busy: MutableState<Boolean>,
    lineColour: MutableState<Color>,
) {
    // Enabled only when canSave holds: not busy, a name, and for a new person an npub.
    RecoverButton(
        if (person == null) "ADD" else "SAVE",
        "people-save",
        enabled = canSave,
    ) {
        // The sheet closes through the sign's onDone callback, not directly from this click.
        saveOnClick(person, npub, name, preset, picked, standby, onClose, scope, line, busy, lineColour, onReload, app, api)
    }
}

// Signs each draft in turn through the host's signer, submits it, then reloads and reports the outcome.
private fun personSheetSign(
    scope: CoroutineScope,
    line: MutableState<String>,
    busy: MutableState<Boolean>,
    lineColour: MutableState<Color>,
    onReload: suspend () -> Unit,
    app: AppHost,
    api: SessionsApi,
    drafts: List<JsonObject>,
    ok: String,
    onDone: () -> Unit = {},
) {
    // An empty draft list only sets the text. busy and the colour are left unchanged, and nothing
    // is launched.
    if (drafts.isEmpty()) {
        line.value = "Nothing to save."
        return
    }
    // busy is set before the launch, so every button that checks it is disabled from this frame
    // on.
    busy.value = true
    lineColour.value = Seq1.display(0.5f)
    scope.launch {
        val result = runCatching {
            // Drafts go one at a time. The first failure stops the rest, but drafts submitted
            // before it stay submitted. For example, if step 2 of 2 fails, the person is added but
            // their access is not.
            drafts.forEachIndexed { i, d ->
                line.value =
                    if (drafts.size == 1) "Waiting for your signer\u2026"
                    else "Waiting for your signer (step " + (i + 1) + " of " + drafts.size + ")\u2026"
                // Each draft is prepared by the API, signed by the host's signer (which may wait
                // for the user), and then submitted.
                val unsigned = withContext(Dispatchers.IO) { draftUnsignedPrincipal(api, d) }
                val signed = app.signEvent(unsigned)
                withContext(Dispatchers.IO) { submitSignedPrincipal(api, signed) }
            }
        }
        // The reload runs after success and after failure, before busy clears, so the list shows
        // whatever the server accepted.
        onReload()
        busy.value = false
        result.onSuccess {
            line.value = ok
            lineColour.value = Seq1.teal
            // The onDone callback runs only when every draft was submitted.
            onDone()
        }.onFailure {
            // Failure leaves the sheet open with amber text, and uses "no answer" when the
            // exception has no message.
            line.value = "Not saved: " + (it.message ?: "no answer")
            lineColour.value = Seq1.amber300
        }
    }
}

@Composable
private fun PersonSheetBlock(npub: MutableState<String>, app: AppHost, name: MutableState<String>, line: MutableState<String>, lineColour: MutableState<Color>, TextCol: ColumnScope) {
    // Explains what to paste: their public key, never a private one.
    Text(text = "Their PUBLIC key (npub). They keep their own private key; you never see it.", style = mono(11), color = Seq1.display(0.55f))
    val valueNpub = npub.value
    // Remembered per state object, so the same change lambda is reused across recompositions.
    val onValueChangeNpub: (String) -> Unit = remember(npub) { { it: String -> enterNpub(npub, it) } }
    PField(valueNpub, onValueChangeNpub, "npub1\u2026", "principals-add-npub")
    // The scan link appears only when the host reports it can scan QR codes.
    if (app.canScanQr) {
        // A scanned link fills the npub with its nostr: prefix removed; a scan error becomes amber
        // status text.
        val onScan: () -> Unit = remember(app, npub) { { app.scanQr({ enterNpubLink(npub, it) }, { showLine(line, lineColour, it) }) } }
        RecoverLink("SCAN THEIR KEY QR", "principals-add-scan", onScan)
    }
    val valueName = name.value
    val onValueChangeName: (String) -> Unit = remember(name) { { it: String -> enterName(name, it) } }
    // The label field uses the same name state that canSave checks.
    PField(valueName, onValueChangeName, "Name, e.g. Developer: BoldThings 1", "principals-add-label")
}

/**
 * Reads the form's values at click time and builds the drafts with saveDrafts. onDone closes the
 * sheet only after an add. After an edit the sheet stays open with "Saved." and the reloaded data.
 */
private fun saveOnClick(
    person: Person?,
    npubDelegate: MutableState<String>,
    nameDelegate: MutableState<String>,
    presetDelegate: MutableState<Preset>,
    pickedDelegate: MutableState<Set<String>>,
    standbyDelegate: MutableState<Boolean>,
    onClose: () -> Unit,
    scope: CoroutineScope,
    lineDelegate: MutableState<String>,
    busyDelegate: MutableState<Boolean>,
    lineColourDelegate: MutableState<Color>,
    onReload: suspend () -> Unit,
    app: AppHost,
    api: SessionsApi,
) {
    personSheetSign(
        scope = scope,
        line = lineDelegate,
        busy = busyDelegate,
        lineColour = lineColourDelegate,
        onReload = onReload,
        app = app,
        api = api,
        drafts =
            saveDrafts(
                person,
                npubDelegate.value,
                nameDelegate.value,
                presetDelegate.value,
                pickedDelegate.value,
                standbyDelegate.value,
            ),
        ok = if (person == null) "Added." else "Saved.",
        onDone = {
            if (person == null) {
                onClose()
            }
        },
    )
}

@Composable
private fun spaceSection(
    person: Person,
    spaceDelegate: MutableState<JsonObject?>,
    scope: CoroutineScope,
    api: SessionsApi,
    busyDelegate: MutableState<Boolean>,
    lineColourDelegate: MutableState<Color>,
    lineDelegate: MutableState<String>,
    confirmSpaceDelegate: MutableState<Boolean>,
    leading: @Composable RowScope.() -> Unit,
) {
    // A blank agreementSigned means not signed. Any other value is shown as it stands, after
    // "Agreement signed:".
    Text(
        text =
            if (person.agreementSigned.isNotBlank()) {
                "Agreement signed: ${person.agreementSigned}."
            } else {
                "Agreement not signed yet: nothing works for them until they sign it in Sessions with their own key."
            },
        modifier = Modifier.testTag("people-agreement"),
        color =
            if (person.agreementSigned.isNotBlank()) {
                Seq1.display(0.7f)
            } else {
                Seq1.Amber300
            },
        style = mono(11),
    )
    val space = spaceDelegate.value
    // status is null when loadSpace found no matching environment. Otherwise it is creating,
    // booting or running, and every status but running reads as starting.
    val status = space?.let { it.s("status") }
    Text(
        text =
            when {
                status == null ->
                    "No chat space. A chat space is their own small " +
                        "computer on the box: their chats live there, apart " +
                        "from yours."
                status == "running" -> {
                    // The memory figure comes from the environment's limits object.
                    val limits = space?.get("limits") as? JsonObject
                    "Chat space running (${limits?.let { it.s("mem_mb") }} MB)."
                }
                else -> "Chat space starting…"
            },
        modifier = Modifier.testTag("people-space-status"),
        color = Seq1.display(0.6f),
        style = mono(11),
    )
    RecoverActionRow(Modifier, leading) {
        // With no space loaded this row offers set-up; otherwise it offers removal.
        if (space == null) {
            RecoverButton(
                label = "SET UP CHAT SPACE",
                tag = "people-space-create",
                enabled = !busyDelegate.value,
                onClick =
                    remember(scope, api, person, spaceDelegate) {
                        {
                            // busy and the status are set before the launch. Nothing in this
                            // lambda clears busy again.
                            busyDelegate.value = true
                            lineColourDelegate.value = Seq1.display(0.5f)
                            lineDelegate.value = "Setting up their chat space…"
                            scope.launch {
                                personSheetStartSpace(
                                    spaceDelegate,
                                    api,
                                    person,
                                    lineDelegate,
                                    lineColourDelegate,
                                    busyDelegate,
                                )
                            }
                        }
                    },
            )
        } else {
            RecoverButton(
                label =
                    if (confirmSpaceDelegate.value) {
                        "TAP AGAIN TO REMOVE IT"
                    } else {
                        "REMOVE CHAT SPACE"
                    },
                tag = "people-space-remove",
                enabled = !busyDelegate.value,
                onClick =
                    remember(scope, spaceDelegate, api, person) {
                        {
                            // The first tap only arms the confirmation; the second one removes.
                            if (!confirmSpaceDelegate.value) {
                                confirmSpaceDelegate.value = true
                            } else {
                                busyDelegate.value = true
                                // Disarmed before the launch, so a later removal needs two taps
                                // again.
                                confirmSpaceDelegate.value = false
                                scope.launch {
                                    personSheetRemoveSpace(
                                        spaceDelegate,
                                        api,
                                        person,
                                        lineDelegate,
                                        lineColourDelegate,
                                        busyDelegate,
                                    )
                                }
                            }
                        }
                    },
            )
        }
    }
}

@Composable
private fun viewAsSection(
    person: Person,
    scope: CoroutineScope,
    app: AppHost,
    busyDelegate: MutableState<Boolean>,
    lineColourDelegate: MutableState<Color>,
    lineDelegate: MutableState<String>,
    leading: @Composable RowScope.() -> Unit,
) {
    // Explains that view-as only lets the owner look, and that the person can see each time it is
    // used.
    Text(
        text =
            "See Sessions the way ${person.name} sees it. You can only " +
                "look; acting as them is a separate step with a reason and a " +
                "15 minute limit. They can see every time you look.",
        modifier = Modifier.testTag("people-view-as-explain"),
        color = Seq1.display(0.6f),
        style = mono(11),
    )
    RecoverActionRow(Modifier, leading) {
        RecoverButton(
            label = "VIEW AS ${person.name.substringBefore(' ').uppercase()}",
            tag = "people-view-as-open",
            enabled = !busyDelegate.value,
            onClick =
                remember(scope, app, person) {
                    {
                        // busy and the status are set before the launch, which disables this and
                        // the other busy-aware buttons at once.
                        busyDelegate.value = true
                        lineColourDelegate.value = Seq1.display(0.5f)
                        lineDelegate.value = "Opening their view…"
                        scope.launch {
                            openPersonView(
                                app,
                                person,
                                lineDelegate,
                                lineColourDelegate,
                                busyDelegate,
                            )
                        }
                    }
                },
        )
    }
}

/**
 * The first tap arms the confirmation. The second signs one remove draft. On success onDone
 * disarms it and, if a space is loaded, starts a forced space teardown. On failure the
 * confirmation stays armed, so the next tap retries at once.
 */
private fun removeOnClick(
    person: Person,
    confirmRemoveDelegate: MutableState<Boolean>,
    scope: CoroutineScope,
    spaceDelegate: MutableState<JsonObject?>,
    api: SessionsApi,
    lineDelegate: MutableState<String>,
    busyDelegate: MutableState<Boolean>,
    lineColourDelegate: MutableState<Color>,
    onReload: suspend () -> Unit,
    app: AppHost,
) {
    val ok = "Removed: their access ended for good."
    // The first tap only arms the confirmation; the second one removes.
    if (!confirmRemoveDelegate.value) {
        confirmRemoveDelegate.value = true
    }
    else {
        personSheetSign(
            scope = scope,
            line = lineDelegate,
            busy = busyDelegate,
            lineColour = lineColourDelegate,
            onReload = onReload,
            app = app,
            api = api,
            drafts = listOf(removeDraft(person)),
            ok = ok,
        ) {
            confirmRemoveDelegate.value = false
            if (spaceDelegate.value != null) {
                scope.launch {
                    // Runs after the access removal has succeeded and the list has reloaded, with
                    // force set so that everything in the space is destroyed.
                    personSheetRemoveSpaceForced(
                        spaceDelegate,
                        api,
                        person,
                        lineDelegate,
                    )
                }
            }
        }
    }
}
