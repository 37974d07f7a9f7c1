package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono

private fun enterNpub(npub: MutableState<String>, text: String) {
    npub.value = text.trim()
}

// Drops a leading "nostr:" scheme as well as surrounding whitespace.
private fun enterNpubLink(npub: MutableState<String>, text: String) {
    // Trimming runs first so leading whitespace cannot hide the scheme: " nostr:abc " becomes
    // "abc". Whitespace between the scheme and the key is kept.
    npub.value = text.trim().removePrefix("nostr:")
}

private fun showLine(line: MutableState<String>, lineColour: MutableState<Color>, text: String) {
    line.value = text
    // Every line shown this way is coloured amber, whatever the caller passes as text.
    lineColour.value = Seq1.Amber300
}

/**
 * The name is stored exactly as typed, without the trimming the npub entries get.
 */
private fun enterName(name: MutableState<String>, text: String) {
    name.value = text
}

@Composable
private fun ColumnScope.NameField(name: MutableState<String>) {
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
        for (p in Preset.entries) {
            // Picking a preset also overwrites standby with that preset's own value, so any
            // standby choice made earlier is replaced.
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
            // The toggle decides between add and remove from this value, read when the chip was
            // composed. It assigns a new set rather than changing the old one, so the state sees
            // the change.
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
