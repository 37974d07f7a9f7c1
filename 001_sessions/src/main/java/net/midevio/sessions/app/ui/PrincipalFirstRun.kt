package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.security.SecureRandom
import java.util.Locale
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.kit.core.DeviceKey
import net.midevio.kit.core.npubOf
import net.midevio.kit.ui.QrCode
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.PrincipalKey

// The first-run flow: make a new principal key on this device, or sign in with one you already have.

private enum class FirstRunStep { Choose, Words, Check, Share, Existing }

/**
 * Three distinct random 1-based positions in 1..[count], sorted ascending: the words the user
 * must type back to prove their paper is right.
 */
fun checkPositions(count: Int = 12, random: Random = SecureRandom()): List<Int> =
    (1..count).shuffled(random).take(3).sorted()

/**
 * The 1-based phrase position of the first slot whose [typed] word (trimmed and lowercased)
 * disagrees with the right word, or null when every slot is right. [positions] are 1-based
 * phrase indexes; [typed] is parallel, one field per position.
 */
fun firstWrongWord(
  phrase: List<String>,
  positions: List<Int>,
  typed: List<String>,
): Int? =
  positions.zip(typed).firstOrNull { (pos, word) ->
    word.trim().lowercase(Locale.ROOT) != phrase[pos - 1]
  }?.first

/**
 * The first-run flow: a choice page, then either the three steps that make a new key (write down,
 * check, share) or the sign-in page for an existing key. [onBack] leaves first run.
 */
@Composable
fun PrincipalStartScreen(app: AppHost, onBack: () -> Unit) {
  var step by remember { mutableStateOf(FirstRunStep.Choose) }
  // Generated once on the choice page, carried forward to the words, the check and the share:
  // ONE key for the whole flow.
  var phrase by remember { mutableStateOf<List<String>?>(null) }
  // Dropping the phrase means the next MAKE MY KEY makes a fresh one. A phrase left behind on the
  // words page is never used for a key.
  val backToChoice = {
    step = FirstRunStep.Choose
    phrase = null
  }
  // System back walks one step back through the guided flow (mirroring the Back of every step);
  // on the choice page (the first page you see) it leaves first run, so back is never a dead end.
  PlatformBackHandler {
    // Every step except Choose moves back exactly as its on-screen Back does. On Choose it leaves
    // first run through onBack.
    when (step) {
      FirstRunStep.Choose -> onBack()
      FirstRunStep.Words -> backToChoice()
      FirstRunStep.Check -> step = FirstRunStep.Words
      FirstRunStep.Share -> step = FirstRunStep.Check
      FirstRunStep.Existing -> backToChoice()
    }
  }
  when (step) {
    FirstRunStep.Choose ->
      ChooseKey(
        onBack = onBack,
        onMake = {
          phrase = PrincipalKey.newPhrase()
          step = FirstRunStep.Words
        },
        onUse = { step = FirstRunStep.Existing },
      )
    FirstRunStep.Words ->
      WriteDownWords(
        // WriteDownWords is only reachable from Choose's make path, which generated [phrase].
        phrase = phrase!!,
        onBack = backToChoice,
        onDone = { step = FirstRunStep.Check },
      )
    // phrase is non-null here because Check and Share are reached only forward from Words.
    // backToChoice, the only place that sets it to null, also moves to Choose.
    FirstRunStep.Check ->
      CheckWords(
        phrase = phrase!!,
        onBack = { step = FirstRunStep.Words },
        onDone = { step = FirstRunStep.Share },
      )
    FirstRunStep.Share ->
      ShareNewKey(
        app = app,
        phrase = phrase!!,
        onBack = { step = FirstRunStep.Check },
      )
    FirstRunStep.Existing ->
      PrincipalSignInScreen(
        app = app,
        onBack = backToChoice,
      )
  }
}

/**
 * The shared scaffold for a first-run sub-page: a full-window pad, a header with a back link, and
 * a scrolling body column of at most 560 dp.
 */
@Composable
private fun FirstRunPage(
  title: String,
  tag: String,
  backLabel: String,
  onBack: () -> Unit,
  content: @Composable () -> Unit,
) {
  Column(
    Modifier.fillMaxSize().background(Seq1.stone900).testTag(tag),
    horizontalAlignment = Alignment.Start,
    verticalArrangement = Arrangement.Top,
  ) {
    // The back link's tag is derived from the page tag, for example "firstrun-check-back".
    RecoverHeader(title, backLabel, "$tag-back", onBack)
    // The weight gives the body only the height left below the header. A long body then scrolls
    // inside it and doesn't push the header off screen.
    Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopCenter) {
      Column(
        Modifier
          .widthIn(max = 560.dp)
          .fillMaxWidth()
          .verticalScroll(rememberScrollState())
          .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        content()
      }
    }
  }
}

/** A mono 12 body paragraph in the display colour at [alpha]. */
@Composable
private fun Para(text: String, alpha: Float = 0.8f, tag: String? = null) {
  // The test tag is applied only when one is given.
  Text(
    text,
    if (tag != null) Modifier.testTag(tag) else Modifier,
    color = Seq1.display(alpha),
    style = mono(12),
  )
}

/**
 * The first page: what Sessions is, then the two ways in as equal-weight choices: make a new key,
 * or use one you already have.
 */
@Composable
private fun ChooseKey(onBack: () -> Unit, onMake: () -> Unit, onUse: () -> Unit) {
  FirstRunPage("GET STARTED", "firstrun-choose", "Back to sign-in", onBack) {
    Para(
      "Sessions lets you see the work Morgan has shared with you. To get in you " +
        "need your own key: it proves who you are, without a password.",
    )
    RecoverCard("NEW HERE?", "firstrun-make-card") {
      Para(
        "Make your key now. It takes a couple of minutes: you write down 12 words, then show " +
          "Morgan a code.",
        0.7f,
      )
      RecoverActionRow(text = {}) {
        RecoverButton("MAKE MY KEY", "firstrun-make", onClick = onMake)
      }
    }
    RecoverCard("ALREADY HAVE A KEY?", "firstrun-use-card") {
      Para("Use the key card, the recovery words or the nsec you already have (or Amber on Android).", 0.7f)
      RecoverActionRow(text = {}) {
        RecoverButton("USE MY KEY", "firstrun-use", Tone.Plain, onClick = onUse)
      }
    }
  }
}

/**
 * Step 1 of 3: write down the recovery phrase. The phrase, made on the choice page, stays hidden
 * until the person asks to see it, and "I've written them down" stays disabled until then.
 */
@Composable
private fun WriteDownWords(phrase: List<String>, onBack: () -> Unit, onDone: () -> Unit) {
  // Hidden again every time this page is entered, including on the way back from Check. The words
  // then need SHOW MY WORDS again before the person can go on.
  var shown by remember { mutableStateOf(false) }
  FirstRunPage("STEP 1 OF 3 · WRITE DOWN YOUR WORDS", "firstrun-words", "Back to the start", onBack) {
    Para(
      "Your key is these 12 words. Anyone who has them can sign in as you. If you lose them, nobody " +
        "can get them back for you, not even Morgan.",
    )

    RecoverCard("YOUR 12 WORDS", "firstrun-words-card") {
      if (shown) {
        // Numbered rows of three, in phrase order.
        phrase.chunked(3).forEachIndexed { row, three ->
          Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            three.forEachIndexed { col, word ->
              val n = row * 3 + col + 1
              Row(
                Modifier.weight(1f).padding(vertical = 4.dp),
                verticalAlignment = Alignment.Top,
              ) {
                // Padding to two characters lines up " 1." with "12.", so the words sit in one
                // column.
                Text("${n.toString().padStart(2)}.", color = Seq1.display(0.4f), style = mono(13))
                Text(
                  " $word",
                  Modifier.testTag("firstrun-word-$n"),
                  color = Seq1.display(0.95f),
                  style = mono(13, FontWeight.Bold),
                )
              }
            }
          }
        }
      } else {
        RecoverActionRow(text = {}) {
          RecoverButton("SHOW MY WORDS", "firstrun-show") { shown = true }
        }
      }
    }

    RecoverCard("HOW TO KEEP THEM SAFE", "firstrun-safe-card") {
      Para(
        "Write the words down, in order, on paper you put somewhere safe and not by your computer.",
        0.7f,
      )
      Para(
        "Do not type them into this or any other device. Do not email them to anyone, not even " +
          "Morgan. Do not save them in a notes app or take a screenshot: that puts a copy online " +
          "where someone else can read it.",
        0.7f,
      )
      Para(
        "This is the only time anything shows them to you. Sessions stores the key on this device " +
          "but never the words, and it cannot show them to you again. If you lose them, you lose " +
          "your key.",
        0.7f,
      )
    }

    RecoverActionRow(text = {}) {
      RecoverButton("I'VE WRITTEN THEM DOWN", "firstrun-written", enabled = shown, onClick = onDone)
    }
  }
}

/**
 * Step 2 of 3: type back three words of the new paper phrase. It checks the SAME [phrase] shown on
 * the last page, so the key shared next is the one whose words were checked.
 */
@Composable
private fun CheckWords(phrase: List<String>, onBack: () -> Unit, onDone: () -> Unit) {
  // Kept across recompositions, so the words asked for don't change while the person types. They
  // are drawn again only when this page is entered again. With a phrase of fewer than three words
  // there would be fewer positions than the three typed slots.
  val positions = remember(phrase) { checkPositions(phrase.size) }
  // Keyed on phrase, so a new phrase clears the fields. The state also goes when the step moves to
  // Words, because this page leaves composition. Coming back from Words always gives empty fields
  // and a fresh draw of positions.
  val typed = remember(phrase) { mutableStateListOf("", "", "") }
  var line by remember { mutableStateOf("") }
  FirstRunPage("STEP 2 OF 3 · CHECK YOUR PAPER", "firstrun-check", "Back to your words", onBack) {
    Para(
      "Type these words from your paper, so we know it is right before you rely on it.",
    )

    RecoverCard("FROM YOUR PAPER", "firstrun-check-card") {
      positions.forEachIndexed { i, pos ->
        Text(
          "WORD $pos",
          Modifier.testTag("firstrun-check-label-$i"),
          color = Seq1.display(0.5f),
          style = mono(10, tracking = Track.widest),
        )
        PField(
          typed[i],
          {
            typed[i] = it
            // Any edit clears the mismatch message, so a stale "does not match" never sits under
            // corrected input.
            line = ""
          },
          hint = "word $pos",
          tag = "firstrun-check-$i",
        )
      }
      StatusSlot(line, "firstrun-check-status", Seq1.amber300)
      RecoverActionRow(text = {
        RecoverLink("SHOW MY WORDS AGAIN", "firstrun-check-again", onBack)
      }) {
        // Enabled only when all three fields are non-blank, so an empty answer never reaches the
        // compare.
        RecoverButton("CHECK", "firstrun-check-submit", enabled = typed.all { it.isNotBlank() }) {
          // Takes a snapshot of the three fields. Each is trimmed and lowercased before the
          // compare, so " Apple " matches a stored "apple". With positions [2, 7, 11], a wrong
          // second field reports "Word 7".
          val wrong = firstWrongWord(phrase, positions, typed.toList())
          if (wrong == null) onDone()
          else line = "Word $wrong does not match. Look at your paper again, or go back to your words."
        }
      }
    }
  }
}

/**
 * A card for a public, shareable key: a QR of the npub above the monospace string, with a COPY
 * button. It takes only the public [pubkey] and derives the npub via [npubOf], so no secret ever
 * reaches the QR or the clipboard. [onCopied] runs after the npub is copied.
 */
@Composable
fun ShareKeyCard(app: AppHost, pubkey: String, onCopied: () -> Unit) {
  // Worked out again only when pubkey changes, not on every recomposition.
  val npub = remember(pubkey) { npubOf(pubkey) }
  RecoverCard("YOUR PUBLIC KEY", "firstrun-share-card") {
    Para(
      "This is safe to share: it only says who you are. Send it to Morgan, or let him scan this " +
        "code from his People page.",
      0.7f,
    )
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
      QrCode(
        npub,
        Modifier
          .testTag("firstrun-qr")
          .semantics {
            contentDescription = "QR code of your public key"
          },
      )
    }
    Text(npub, Modifier.testTag("firstrun-npub"), color = Seq1.display(0.85f), style = mono(11))
    RecoverActionRow(text = {}) {
      RecoverButton("COPY", "firstrun-copy", Tone.Plain) {
        // The copy happens first, so onCopied's "Copied" line follows an actual copy.
        app.copyToClipboard(npub)
        onCopied()
      }
    }
  }
}

/**
 * Step 3 of 3: share the new public key, then sign in with it once it has been added. The key is
 * derived from [phrase] via Nip06 on this page.
 */
@Composable
private fun ShareNewKey(app: AppHost, phrase: List<String>, onBack: () -> Unit) {
  val scope = rememberCoroutineScope()
  // Derived once per phrase while this page stays in composition. Going back to Check and forward
  // again derives it again from the same phrase.
  val key = remember(phrase) { DeviceKey(PrincipalKey.nip06(phrase)) }
  var busy by remember { mutableStateOf(false) }
  var line by remember { mutableStateOf("") }
  var lineColour by remember { mutableStateOf(Seq1.display(0.5f)) }
  FirstRunPage("STEP 3 OF 3 · SEND MORGAN YOUR KEY", "firstrun-share", "Back to the check", onBack) {
    Para(
      "Your paper is checked. Now Morgan needs your public key to let you in.",
    )
    ShareKeyCard(app, key.pubkey) {
      line = "Copied. Paste it into a message to Morgan."
      lineColour = Seq1.display(0.6f)
    }
    RecoverCard("WHEN MORGAN HAS ADDED YOU", "firstrun-signin-card") {
      RecoverActionRow(text = {}) {
        RecoverButton(
          if (busy) "CHECKING…" else "SIGN IN",
          "firstrun-signin",
          enabled = !busy,
        ) {
          // busy is set before the launch, which disables the button, so a second tap can't start
          // a second sign-in. signInWithKey hands busy, the line and its colour back through the
          // callbacks.
          busy = true
          line = ""
          // Launched in the composition's scope, so the sign-in is cancelled if this page leaves
          // composition.
          scope.launch {
            signInWithKey(app, key, setLine = { line = it }, setLineColour = { lineColour = it }, setBusy = { busy = it })
          }
        }
      }
      StatusSlot(line, "firstrun-share-status", lineColour)
    }
  }
}

/**
 * Signs in with the key made on this device. A refusal is worded by [PrincipalSession.explain]
 * into the status line; busy clears either way. On success [PrincipalSession.state] changes and
 * the signed-out screen shows the principal root.
 */
private suspend fun signInWithKey(
  app: AppHost,
  key: DeviceKey,
  setLine: (String) -> Unit,
  setLineColour: (Color) -> Unit,
  setBusy: (Boolean) -> Unit,
) {
  // The key came from the 12 words, so its source is "words", as PrincipalKey.parse names it.
  runCatching { withContext(Dispatchers.IO) { signInPrincipal(app, key, "words") } }
    .onFailure {
      setLine(PrincipalSession.explain(it))
      setLineColour(Seq1.amber300)
    }
  setBusy(false)
}
