package net.midevio.sessions.app.ui

import net.midevio.sessions.core.OpenFile
import net.midevio.sessions.core.SignRequest
import net.midevio.sessions.core.SignStatement

/** wording and checks for opening a file with the YubiKey. */
object OpenCardRules {
  /** what a device that cannot use a YubiKey says. */
  const val MAC_ONLY =
    "This device cannot use a YubiKey. Open this in SEQ1 Sessions on the Mac or the phone with the YubiKey plugged in."

  /** one try left means the next miss locks the PIN. Everything else needs no warning. */
  fun lastTryWarning(triesLeft: Int?): String? =
    if (triesLeft == 1)
      "LAST TRY. One more wrong PIN locks the YubiKey's PIN. If you are not sure of it, stop and use the paper sheet."
    else null

  /** what to say next to the field, by connection */
  fun phoneLine(keyIn: Boolean): String =
    if (keyIn)
      "PIN here, then touch the key. The file opens on this phone; only a hash of what comes out is sent."
    else
      "Plug the YubiKey into the phone (USB-C), then type its PIN here."

  /** the closing line of a completed open, with the key's serial when known and whether what
   *  came out matched what was expected. */
  fun closedLine(r: SignRequest): String {
    // Becomes " 12345", with a leading space, or "" when there is no outcome or serial. This keeps
    // "YubiKey." reading right either way.
    val serial = r.outcome?.serial?.let { " $it" } ?: ""
    // null covers both a missing outcome and an outcome with no match result.
    return when (r.outcome?.matches_expected) {
      true -> "Opened with your YubiKey$serial. What came out matches what was expected. Only its hash left this device."
      false -> "Opened with your YubiKey$serial, but what came out is NOT what was expected. The asking session has been told."
      null -> "Opened with your YubiKey$serial. Only the hash of what came out left this device."
    }
  }

  /**
   * checks the ciphertext against the request, opens it with [open] and returns only the
   * SHA-256 hex of what came out. The opened bytes are zeroed before returning.
   */
  fun openAndHash(
    r: SignRequest,
    ciphertext: ByteArray,
    open: (ByteArray) -> ByteArray,
  ): String {
    // If the check throws, open is never called.
    OpenFile.check(r, ciphertext)
    val plaintext = open(ciphertext)
    try {
      return SignStatement.sha256Hex(plaintext)
    } finally {
      // Runs even when hashing throws, so the opened bytes never outlive this call in that array.
      plaintext.fill(0)
    }
  }
}
