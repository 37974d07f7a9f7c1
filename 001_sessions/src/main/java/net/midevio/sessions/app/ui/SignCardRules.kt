package net.midevio.sessions.app.ui

import net.midevio.sessions.core.SignRequest

// Display rules for the sign request card, kept as plain values with no Compose in here.

object SignCardRules {

    /**
     * take(12) returns the whole hash when it is shorter than 12 characters.
     */
    fun shortHash(r: SignRequest): String = r.statement_sha256.take(12)

    /** Footer context line. A decrypt shows the file's hash, the healer task when there is one,
     *  and the request. Empty fields are omitted, never printed as blank. */
    fun footer(r: SignRequest): String = if (r.isDecrypt) buildString {
        // A null ciphertext hash still prints the label and the ellipsis, with no hash between
        // them.
        append("file sha256 ").append((r.ciphertext_sha256 ?: "").take(12)).append("…")
        // The task part is skipped when task_id is blank. Ids are cut to their first 8 characters.
        if (r.task_id.isNotBlank()) append(" · task healer:").append(r.task_id.take(8))
        append(" · request ").append(r.id.take(8))
    } else "sha256 ${shortHash(r)}… · request ${r.id.take(8)}"

    /** Should this card say the request wants a YubiKey, and what to do about it here?
     *   1. no YubiKey accepted → nothing to say
     *   2. no key usable here → only speak up when Amber will not do
     *   3. a key is here → suggest it, or say it is required */
    fun yubikeyHint(r: SignRequest, keyHere: Boolean): String? = when {
        // Checked in order: is a YubiKey accepted, then is a key usable here, then is Amber
        // accepted.
        !r.acceptsYubiKey -> null
        // Without a usable key, a request that also takes Amber gets no hint, because Amber can
        // still sign it.
        !keyHere -> if (r.acceptsAmber) null
        else "This one needs your YubiKey, and this device cannot use one: open it in SEQ1 Sessions on the Mac or the phone."
        r.acceptsAmber -> "Plug in your YubiKey to sign with it instead."
        else -> "This one needs your YubiKey: plug it in (USB-C on the phone). Amber will not do."
    }

    // done / header / closedLine: the card shows the closed request's outcome itself. `signed`
    // and `opened` both count as done; a cancelled request names who withdrew it (raised_by).
    fun done(r: SignRequest): Boolean = r.status == "signed" || r.status == "opened"
    /**
     * A null request gets the signature headers, not the YubiKey ones.
     */
    fun header(r: SignRequest?, done: Boolean): String =
        if (r?.isDecrypt == true) (if (done) "OPENED WITH YUBIKEY" else "YUBIKEY WANTED")
        else (if (done) "SIGNED" else "SIGNATURE WANTED")
    /**
     * Any status not listed below gives an empty line.
     */
    fun closedLine(r: SignRequest, serial: Long? = null): String = when (r.status) {
        "signed" -> {
            // The serial is appended only for a YubiKey signer. For example, serial 123 gives
            // "your YubiKey 123".
            val who = if (r.signer == "yubikey")
                "your YubiKey" + (serial?.let { " $it" } ?: "") else "Amber"
            "Signed with $who. Checked by the server."
        }
        "opened" -> OpenCardRules.closedLine(r)
        "expired" -> "This request ran out of time. Nothing was signed."
        "cancelled" -> "Withdrawn by ${r.raised_by.ifBlank { "the system that asked" }}. Nothing to sign."
        else -> ""
    }

    /** The in-progress line shown while the YubiKey signing runs. */
    fun stepLine(s: net.midevio.sessions.app.sign.YubiKeySigner.Step): String = when (s) {
        // This when has no else branch, so adding a new Step will not compile until it gets a line
        // here.
        net.midevio.sessions.app.sign.YubiKeySigner.Step.Reading -> "Reading the YubiKey…"
        net.midevio.sessions.app.sign.YubiKeySigner.Step.Linking -> "First time with this key: approve linking it to you in Amber."
        net.midevio.sessions.app.sign.YubiKeySigner.Step.Touch -> "Touch the YubiKey now."
        net.midevio.sessions.app.sign.YubiKeySigner.Step.Sending -> "Sending the signature to be checked…"
    }
}
