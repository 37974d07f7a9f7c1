package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono

/**
 * One person row: the name in bold mono with an uppercased status dot,
 * and the person's summary line below.
 */
@Composable
private fun PersonRow(p: Person, onOpen: () -> Unit) {
    // Computed once so the dot's label and colour come from the same word; the colour is looked up
    // before uppercasing.
    val word = statusWord(p)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .background(Seq1.display(0.03f), recoverCardShape)
            .border(1.dp, Seq1.display(0.10f), recoverCardShape)
            .clickable(role = Role.Button, onClickLabel = "open ${p.name}", onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag("person-${p.pubkey}"),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets a long name ellipsize instead of pushing the dot off the row.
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

fun countLine(people: List<Person>): String {
    // Exact, case-sensitive match against the unuppercased word, so other statuses and removed
    // people count in the total but not as active.
    val active = people.count { statusWord(it) == "Active" }
    // Two people with one active gives "2 people · 1 active"; an empty list gives "0 people · 0
    // active".
    return "${people.size} ${if (people.size == 1) "person" else "people"} · $active active"
}
