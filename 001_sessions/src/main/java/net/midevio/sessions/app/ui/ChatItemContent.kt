package net.midevio.sessions.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import net.midevio.sessions.core.ChatMessage
import net.midevio.sessions.core.Reactions

/** The extracted body of the LazyColumn item lambda. */
internal class ChatItemContent(
    val items: List<Any>,
    val lifecycleOn: String?,
    val lifecycle: String?,
    val scope: CoroutineScope,
    val known: HashSet<String>,
    val settled: MutableState<Boolean>,
    val readUpTo: MutableLongState,
    val copiedToast: MutableState<Boolean>,
    val reactions: Map<String, List<String>>,
    val react: (ChatMessage, String) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val r = items[index]
        if (r is AnsweredQuestions.Answered) {
            AnsweredCard(r)
        } else {
            // Anything that is not an answered card is cast to ChatMessage, so any other item type
            // throws here.
            val m = r as ChatMessage
            val mark = if (m.id == lifecycleOn) lifecycle else null
            // Only our own sends are checked for a reaction turn line, which is drawn instead of a
            // bubble.
            val turn = if (m.fromKyle) Reactions.turnLine(m.text) else null
            if (turn != null) ReactionTurnLine(turn.first, turn.second, mark)
            else {
                // Cooldown decided once, then memoized per bubble id with
                // `known` grown in the same step, so a message that has
                // painted once counts as known from then on.
                val cool =
                    remember(m.id) {
                        // Cooldown only applies to incoming messages not yet seen, and only once
                        // the body has settled. Messages painted before that are still recorded as
                        // known, so they never get a cooldown.
                        val fresh =
                            chatBodySettled(settled) &&
                                !m.fromKyle &&
                                m.id !in known
                        known += m.id
                        fresh
                    }
                // Read state applies to our own sends (read up to this message
                // or not); null for incoming.
                val read = if (m.fromKyle) m.created_at <= chatBodyReadUpTo(readUpTo) else null
                // One per bubble, not one per bubble per recomposition.
                val onCopy =
                    remember(scope, m) {
                        // Keyed on the message too, so an edited message gets an action holding
                        // its current text.
                        CopyMessageBubbleAction(m, scope, copiedToast)
                    }
                Bubble(
                    m.text,
                    m.fromKyle,
                    m.created_at,
                    read,
                    onCopy = onCopy,
                    cooldown = cool,
                    footnote = if (m.fromKyle) mark else null,
                    reactions = reactions[m.id].orEmpty(),
                    onReact = { react(m, it) },
                )
            }
        }
    }
}
