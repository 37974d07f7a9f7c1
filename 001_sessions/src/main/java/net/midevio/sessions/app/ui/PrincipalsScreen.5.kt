/*
 * Shows the people who have access as a list and, over it, a sheet that adds a person or edits
 * one. PeopleContent asks the api for the list of principals, then fetches each one's details and
 * maps the results into Person rows; it also loads the areas. The open and adding states decide
 * whether the sheet is showing. PersonSheet keeps its own form state and calls grant, retract,
 * space and viewAs. After a mutation it calls onReload, which runs the parent's reload again
 * through launchLoad, so the list is rebuilt from the server and not patched locally.
 */
package net.midevio.sessions.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.SessionsApi
import java.util.Locale

/** YOUR AGREEMENTS: the list of people with access, and a sheet to add a person or edit one. */
@Composable
fun PeopleContent(app: AppHost, api: SessionsApi?, modifier: Modifier = Modifier) {
    // This scope lives with the screen, so a reload started from the sheet keeps running after the
    // sheet closes.
    val scope = rememberCoroutineScope()
    val persons = remember { mutableStateOf(emptyList<Person>()) }
    val areas = remember { mutableStateOf(emptyList<Area>()) }
    val bootLoaded = remember { mutableStateOf(false) }
    // The person whose sheet is open; null means no edit sheet is open.
    val open = remember { mutableStateOf<Person?>(null) }
    // True while the add sheet is open; it is separate from open because adding has no Person to
    // hold.
    val adding = remember { mutableStateOf(false) }
    // Makes one call for the list and then one principal call per entry that has an id, one after
    // another. A list of N people therefore costs N+1 requests before any row appears.
    suspend fun reload() {
        // With no api, both lists are cleared instead of keeping stale rows.
        val c = api ?: run { persons.value = emptyList(); areas.value = emptyList(); return }
        persons.value = c.principals().principals.map { p ->
            val det = p.id?.let { c.principal(it) }  // the details also carry "become"
            // Name falls back to "access recovery" for become principals, else "person". whenHuman
            // is "on loss" for become, then the details' timeTo, then "always". A retracted status
            // counts as both inactive and removed; inactive alone is only inactive. For clerkId
            // and lastMovedAt the list entry wins over the details.
            Person(
                pubkey = p.id ?: "",
                name = p.name ?: if (det?.become == true) "access recovery" else "person",
                preset = derivePreset(det),
                whenHuman = if (det?.become == true) "on loss" else det?.`when`?.timeTo ?: "always",
                openGrants = det?.grants ?: emptyList(),
                inactive = p.status == "inactive" || p.status == "retracted",
                removed = p.status == "retracted",
                clerkId = p.clerkId ?: det?.clerkId,
                lastMovedAt = p.lastMovedAt ?: det?.lastMovedAt,
            )
        }
        // A missing area id becomes an empty string, and missing names or since values become
        // empty text.
        areas.value = c.areas().areas.map { Area(id = it.id.orEmpty(), label = it.name ?: "", since = it.since ?: "") }
    }
    // Keyed on api, so a new api instance clears state and loads again.
    LaunchedEffect(api) {
        // Without an api nothing loads, both lists are cleared and bootLoaded is false, so the
        // empty-state card never shows.
        api ?: run { persons.value = emptyList(); areas.value = emptyList(); bootLoaded.value = false; return@LaunchedEffect }
        // bootLoaded turns true only after runBoot returns, so the empty card cannot flash before
        // the first load ends.
        app.runBoot { reload() }
        bootLoaded.value = true
    }
    // Both flags are read once here, so the BackHandler, the visibility check and the sheet all
    // see the same values in a composition.
    val sheetFor = open.value
    val isAdding = adding.value
    // The sheet reloads the list after any mutation so it never shows pending state.
    Box(modifier = modifier.fillMaxSize()) {
        // The header is drawn at the top of the Box, and the Column below is padded 48dp so the
        // list starts under it.
        RecoverHeader("YOUR AGREEMENTS", "Back to today", "people-back", onBack = { app.gotoToday() }, testTag = "people-topbar")
        Column(modifier = Modifier.fillMaxSize().padding(top = 48.dp)) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                // On wide screens the list is capped at 720dp. Otherwise Int.MAX_VALUE.dp sets a
                // cap the screen never reaches.
                Column(modifier = Modifier.widthIn(max = if (app.isWide) 720.dp else Int.MAX_VALUE.dp).fillMaxWidth()) {
                    RecoverStatusSlot(
                        text = if (api == null) "" else when {
                            isSeq1DevDemo && bootLoaded.value -> "previewing a similar office"
                            app.status.contains("grant to") -> "saved."
                            persons.value.isEmpty() -> "no people yet"
                            else -> "your team and contractors"
                        },
                        testTag = "people-status",
                    )
                    LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                        // The empty card needs a finished load and an api, so it never shows while
                        // loading or when offline.
                        if (persons.value.isEmpty() && bootLoaded.value && api != null) {
                            item(key = "empty") {
                                RecoverCard("PEOPLE", "people-empty") {
                                    Text("No people yet. Add someone to give them access.",
                                        color = Seq1.stone50(), style = MaterialTheme.typography.bodySmall.copy(fontFamily = SeqMono))
                                }
                            }
                        }
                        // Rows are keyed by pubkey, which keeps each row's identity stable across
                        // reloads.
                        items(persons.value, key = { it.pubkey }) { p ->
                            PersonRow(person = p, onClick = { open.value = p })
                        }
                        // The add row is always last, and its wording changes when the list is
                        // empty.
                        item(key = "add") {
                            RecoverRow(name = if (persons.value.isEmpty()) "+ add your first person" else "+ add a person",
                                surface = "people-add", chevron = true, onClick = { adding.value = true })
                        }
                    }
                }
            }
        }
        // The back gesture is caught only while a sheet is showing, and it clears both flags so
        // neither sheet comes back.
        if (sheetFor != null || isAdding) BackHandler { open.value = null; adding.value = false }
        // Each slide moves by a fraction of the sheet width. On a 1080px-wide sheet, it/18 is
        // 60px, so the sheet slides in 60px over 180ms while fading in over 120ms.
        AnimatedVisibility(visible = sheetFor != null || isAdding,
            enter = fadeIn(tween(120)) + slideInHorizontally(tween(180)) { it / 18 },
            exit = fadeOut(tween(90)) + slideOutHorizontally(tween(150)) { it / 18 }) {
            // sheetFor is null when adding, which puts PersonSheet into add mode.
            PersonSheet(app = app, api = api, wide = app.isWide, person = sheetFor, areas = areas.value,
                onReload = { scope.launchLoad(app) { reload() } }, onClose = { open.value = null; adding.value = false })
        }
    }
}

/** Sheet for adding a person (person == null) or editing an existing one. Form state resets when the person changes. */
@Composable
private fun PersonSheet(
    app: AppHost,
    api: SessionsApi?,
    wide: Boolean,
    person: Person?,
    areas: List<Area>,
    onReload: suspend () -> Unit,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val now = System.currentTimeMillis() / 1000
    // Adding uses the empty key. The keyed fields below therefore also reset when moving from an
    // edit sheet to the add sheet.
    val key = person?.pubkey ?: ""
    var npub by remember(key) { mutableStateOf("") }
    var name by remember(key) { mutableStateOf(person?.label ?: "") }
    var preset by remember(key) { mutableStateOf(person?.preset ?: Preset.Developer) }
    // Starts with the union of the areas across all of the person's open grants. Saving sends this
    // set as one selection.
    var picked by remember(key) { mutableStateOf(person?.openGrants?.flatMap { it.areas }?.toSet() ?: emptySet()) }
    // Standby: the person has grants, but none of them is live yet.
    var standby by remember(key) {
        // No grants gives false. Grants with statuses "pending" and "paused" give true, while one
        // "live" grant gives false.
        mutableStateOf(person?.openGrants?.let { gs -> gs.isNotEmpty() && gs.none { it.status == "live" } } ?: false)
    }
    // These states are not keyed on the person, so they keep their values while the sheet stays
    // composed.
    var busy by remember { mutableStateOf(false) }
    var line by remember { mutableStateOf("") }
    var lineColour by remember { mutableStateOf(Seq1.display(0.5f)) }
    var confirmRemove by remember { mutableStateOf(false) }
    var space by remember(key) { mutableStateOf<JsonObject?>(null) }
    var confirmSpace by remember { mutableStateOf(false) }
    // Does nothing when adding or without an api. A failed call leaves space null, so the card
    // then reads the same as having no space.
    suspend fun loadSpace() {
        val p = person ?: return
        val c = api ?: return
        space = runCatching { c.space(p.pubkey) }.getOrNull()
    }
    // Runs once per person key, so switching people fetches that person's space.
    LaunchedEffect(key) { loadSpace() }
    Column(
        modifier = Modifier.fillMaxSize().background(Seq1.stone900)
            .testTag(if (person == null) "people-add-sheet" else "people-sheet")
    ) {
        // The title shows the person's name in upper case, or ADD PERSON when adding.
        RecoverHeader(
            if (person == null) "ADD PERSON" else person.name.uppercase(Locale.ROOT),
            "Back to people", "people-sheet-back", onClose
        )
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            Column(
                modifier = Modifier.let { if (wide) it.widthIn(max = 720.dp) else it }.fillMaxWidth()
                    .verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The npub field only appears when adding, since an existing person's pubkey
                // cannot change here. Each edit is trimmed as it is typed.
                if (person == null) {
                    RecoverCard("WHO", "people-who") {
                        OutlinedTextField(value = npub, onValueChange = { npub = it.trim() }, label = { Text("npub") },
                            singleLine = true, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("name") },
                            singleLine = true, modifier = Modifier.fillMaxWidth())
                    }
                } else {
                    RecoverCard("NAME", "people-name") {
                        OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("name") },
                            singleLine = true, modifier = Modifier.fillMaxWidth())
                    }
                }
                RecoverCard("WHAT THEY ARE", "people-preset") {
                    // One row per preset; only the selected preset shows a chevron.
                    Preset.entries.forEach { p ->
                        RecoverRow(name = p.name.lowercase(Locale.ROOT), surface = "people-preset-${p.name.lowercase(Locale.ROOT)}",
                            chevron = preset == p, onClick = { preset = p })
                    }
                }
                RecoverCard("WHAT THEY CAN SEE", "people-areas") {
                    // Tapping an area toggles its id in picked.
                    areas.forEach { a ->
                        RecoverRow(name = a.label, surface = "people-area-${a.id}", chevron = a.id in picked,
                            onClick = { picked = if (a.id in picked) picked - a.id else picked + a.id })
                    }
                }
                RecoverCard("WHEN", "people-when") {
                    // The schedule text is read-only. Only standby can be toggled here.
                    Text(person?.whenHuman ?: "always")
                    RecoverRow(name = if (standby) "on standby" else "active now", surface = "people-standby",
                        chevron = false, onClick = { standby = !standby })
                }
                // Adding needs both a non-blank npub and a non-blank name. Editing needs only the
                // name, and nothing can be saved while busy.
                val canSave = !busy && (person != null || npub.isNotBlank()) && name.isNotBlank()
                RecoverActionRow(
                    status = { Text(if (person == null) "NEW PERSON" else "EDIT") },
                    action = {
                        TextButton(enabled = canSave, onClick = {
                            scope.launch {
                                val c = api ?: return@launch
                                busy = true
                                runCatching {
                                    // Edits grant to the existing pubkey; adds grant to the
                                    // trimmed npub.
                                    c.grant(person?.pubkey ?: npub.trim(), name.trim(), preset, picked, standby)
                                }.onSuccess {
                                    // Reload runs before the sheet closes. On failure the sheet
                                    // stays open with the error in the status line.
                                    onReload()
                                    onClose()
                                }.onFailure { line = it.message ?: "could not save" }
                                busy = false
                            }
                        }) { Text("SAVE") }
                    },
                )
                // The space card is hidden for removed people.
                if (person != null && !person.removed) {
                    RecoverCard("AGREEMENT AND CHAT SPACE", "people-space") {
                        Text(if (space == null) "no agreement or chat space yet" else "agreement and chat space are set up")
                        RecoverLink("REFRESH \u25b8", "people-space-refresh", onClick = {
                            scope.launch {
                                busy = true
                                // While loading, busy is set, which disables SAVE.
                                loadSpace()
                                busy = false
                            }
                        })
                    }
                }
                if (person != null && !person.removed) {
                    RecoverCard("VIEW AS", "people-view-as") {
                        RecoverLink("VIEW AS ${person.name.uppercase(Locale.ROOT)} \u25b8", "people-view-as-go", onClick = {
                            scope.launch {
                                busy = true
                                // A failed switch leaves the user on this sheet and shows the
                                // error message.
                                runCatching { app.viewAs(person.pubkey) }.onFailure { line = it.message ?: "could not switch" }
                                busy = false
                            }
                        })
                    }
                }
                // Shows the last result or error from save, view-as or removal.
                StatusSlot(line, "people-sheet-status", lineColour)
                if (person != null && !person.removed) {
                    // Removal needs a second tap to confirm.
                    RecoverLink(
                        if (confirmRemove) "TAP AGAIN TO REMOVE " + person.name.uppercase(Locale.ROOT) + " FOR GOOD"
                        else "REMOVE THIS PERSON \u25b8",
                        "people-remove",
                        remember(scope, api, app, onReload, person, space) {
                            {
                                // The first tap only arms the removal. The second tap disarms it
                                // before launching, so a later tap starts the two-tap flow again.
                                if (!confirmRemove) {
                                    confirmRemove = true
                                } else {
                                    confirmRemove = false
                                    scope.launch {
                                        val c = api ?: return@launch
                                        busy = true
                                        runCatching { c.retract(person.pubkey) }
                                            .onSuccess {
                                                // On success the space is cleared and the list
                                                // reloads, but the sheet stays open and shows
                                                // "removed.".
                                                space = null
                                                line = "removed."
                                                onReload()
                                            }
                                            .onFailure { line = it.message ?: "could not remove" }
                                        busy = false
                                    }
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}
