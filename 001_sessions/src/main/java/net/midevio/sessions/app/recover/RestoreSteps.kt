package net.midevio.sessions.app.recover

/**
 * The four physical steps of a restore, kept as data so the printed card and the
 * on-screen steps share the same wording.
 */
object RestoreSteps {

    /**
     * The list order is the numbered order on the card. The card body has a fixed 54mm height, so
     * longer or extra steps may not fit.
     */
    val STEPS = listOf(
        "Phone: open Sessions, tap Recover, plug in a stick, then tap Write.",
        "Plug the stick into the new server and switch it on.",
        "Check the disk shown on screen is the right one, then tap your YubiKey.",
        "Only if it asks: plug in the Crucial drive.",
    )

    /** The line shown after the steps. */
    const val THEN =
        "Then wait. Progress shows on the server screen and in Sessions, ending with " +
            "\"Restored - system live\"."

    /**
     * "&" must be replaced first; otherwise the "&" of entities added later would be escaped
     * again, turning "<" into "&amp;lt;".
     */
    private fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * The printed restore card as HTML: the steps, what to wait for, and, when known,
     * the image version and short hash.
     */
    fun cardHtml(version: String?, sha256: String?): String = buildString {
        append("""<!doctype html><html lang="en-GB"><head><meta charset="utf-8"><title>SEQ1 restore card</title><style>""")
        // A zero-margin page of the card's size lets the body fill the printed sheet exactly.
        append("""@page{size:85.6mm 54mm;margin:0}html,body{margin:0;padding:0}""")
        // 85.6mm x 54mm is the credit-card size.
        append("""body{width:85.6mm;height:54mm;box-sizing:border-box;padding:3.2mm 3.6mm;""")
        append("""font-family:Menlo,'DejaVu Sans Mono',monospace;color:#111;background:#fff}""")
        append("""h1{font-size:7.5pt;letter-spacing:.12em;margin:0 0 1.6mm}""")
        append("""ol{margin:0;padding-left:4mm}li{font-size:6.6pt;line-height:1.3;margin:0 0 .9mm}""")
        append("""p{font-size:5.6pt;margin:1.2mm 0 0;color:#333}""")
        // break-all lets the unspaced hash wrap at any character instead of running past the
        // card's width.
        append(""".id{font-size:5pt;color:#555;margin-top:1mm;word-break:break-all}""")
        append("</style></head><body><h1>SEQ1 RESTORE</h1><ol>")
        for (s in STEPS) append("<li>").append(esc(s)).append("</li>")
        append("</ol><p>").append(esc(THEN)).append("</p>")
        // The image line appears only when both version and hash are known.
        if (version != null && sha256 != null) {
            append("""<p class="id">image """).append(esc(version)).append(" · ")
                .append(esc(RestoreImage.shortHash(sha256))).append("</p>")
        }
        append("</body></html>")
    }
}
