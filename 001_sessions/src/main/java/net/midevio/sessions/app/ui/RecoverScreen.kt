package net.midevio.sessions.app.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.recover.Disposability

// Rounded shape used on the recovery screen.
private val RecoverShape = RoundedCornerShape(10.dp)

/**
 * Each pair is heading to body text, listed in the order the page should be read, with taking time
 * first and the recovery sheet last.
 */
val HANDOVER: List<Pair<String, String>> = listOf(
    "TAKE YOUR TIME" to
            "Read this whole page before you change anything. Nothing here needs doing in a hurry.",
    "WHAT THIS IS" to
            "SEQ1 is Morgan's system. It runs on a small computer at home (the server), and copies of everything are kept safely elsewhere. This app can check that server, repair it, or rebuild it on a new machine.",
    "PLEASE DO NOT" to
            "Wipe or reset this phone or Mac. Throw away, sell or wipe the home server, the Crucial backup drive (a small external drive), or any USB stick marked SEQ1. Each of them may be needed.",
    "READ MORGAN'S LETTER NEXT" to
            "Morgan has left a letter with the paper recovery sheet. It says where things are kept, what matters most, and who to ask for help. Read it before going further.",
    "IF THE SYSTEM NEEDS BRINGING BACK" to
            "Ask the person named in the letter to sit with you. Then, on the previous screen, use the card for what has happened. The steps are also on the printed card.",
    "THE PAPER RECOVERY SHEET" to
            "Anyone who has it can open all of Morgan's backups. Never type it into anything, photograph it or send it to anyone, unless the letter or the person helping you says to.",
)

/**
 * One status line describing the backup state of snapshot [s].
 * [device] names the device in the wording.
 */
fun backupLine(s: Disposability.Snapshot?, device: String): String =
    when (Disposability.level(s)) {
        // The s!! calls assume level() never returns a level other than UNKNOWN for a null
        // snapshot. Otherwise they throw.
        Disposability.Level.DISPOSABLE ->
            "Backups checked ${Disposability.ago(s!!.ageSecs())}. Everything can be rebuilt from this $device."
        // Each failing check becomes a readable phrase. This when must name every Check, so a new
        // check fails to compile until it gets wording here.
        Disposability.Level.NOT_DISPOSABLE ->
            "Backups checked ${Disposability.ago(s!!.ageSecs())}. Needs attention: ${
                s.failing.joinToString(", ") {
                    when (it) {
                        Disposability.Check.STORE -> "the enrolment store"
                        Disposability.Check.JOURNAL -> "the sync journal"
                        Disposability.Check.BACKUP -> "the backup tools"
                    }
                }
            }."
        Disposability.Level.STALE ->
            "The last backup report was ${Disposability.ago(s!!.ageSecs())}. The home server may have stopped."
        Disposability.Level.UNKNOWN ->
            "No backup report on this $device yet."
    }

/**
 * Levels map to colours the same way backupLine words them. STALE shares amber with NOT_DISPOSABLE
 * because both need attention.
 */
fun backupColour(s: Disposability.Snapshot?): Color =
    when (Disposability.level(s)) {
        Disposability.Level.DISPOSABLE -> Seq1.green400
        Disposability.Level.NOT_DISPOSABLE, Disposability.Level.STALE -> Seq1.amber300
        Disposability.Level.UNKNOWN -> Seq1.display(0.5f)
    }
