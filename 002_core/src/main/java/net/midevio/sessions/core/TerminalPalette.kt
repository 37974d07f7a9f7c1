package net.midevio.sessions.core

import kotlin.math.roundToLong

/** Colour palette for the terminal. All colours are ARGB values held in a Long. */
data class TerminalPalette(
    val planSel: Long,
    val planSelText: Long,
    val planHint: Long,
    val planYN: Long,
    val error: Long,
    val success: Long,
    val warn: Long,
    val path: Long,
    val code: Long,
    val codeBg: Long,
    val bold: Long,
    val violet: Long,
    val question: Long,
    val unsel: Long,
    val hrBorder: Long,
    val codeFenceBg: Long,
    val codeFenceBorder: Long,
    val codeLang: Long,
    val tableHdrBg: Long,
    val tableBorder: Long,
    val tableBorderLight: Long,
    val headerColor: Long,
    val headerBorder: Long,
    val text: Long,
    val background: Long,
    val ansi: List<Long> = TerminalPalette.MOCHA_ANSI,
) {
    /** The 16 ANSI colours as RGB ints, alpha dropped. */
    val ansiRgb: IntArray by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // ansi must hold at least 16 entries, or the first read throws IndexOutOfBoundsException;
        // entries past 16 are ignored. PUBLICATION lets concurrent first reads each compute the
        // array, but only one result is kept, which is harmless because the computation is pure.
        IntArray(16) { i -> (ansi[i] and 0xFFFFFF).toInt() }
    }

    companion object {
        // Catppuccin Mocha ANSI 16-color palette. Explicit alpha makes all entries opaque.
        // Declared before dark and light, which use it as their default.
        val MOCHA_ANSI: List<Long> = listOf(
            0x45475AL, 0xF38BA8L, 0xA6E3A1L, 0xF9E2AFL,
            0x89B4FAL, 0xF5C2E7L, 0x94E2D5L, 0xBAC2DEL,
            0x585B70L, 0xF38BA8L, 0xA6E3A1L, 0xF9E2AFL,
            0x89B4FAL, 0xF5C2E7L, 0x94E2D5L, 0xA6ADC8L,
        ).map { 0xFF000000L or it }

        /**
         * rgba rounds alpha to the nearest step: 0.28 * 255 = 71.4 gives 0x47, so planHint is
         * 0x47E8DCC4. Channels are not masked, so a channel above 0xFF spills into its neighbour,
         * and an alpha above 1.0 sets bits above the 32-bit ARGB range.
         */
        val dark = TerminalPalette(
            planSel = hex(0xcba6f7),
            planSelText = hex(0xcdd6f4),
            planHint = rgba(0xe8, 0xdc, 0xc4, 0.28),
            planYN = rgba(0xe8, 0xdc, 0xc4, 0.38),
            error = hex(0xf38ba8),
            success = hex(0xa6e3a1),
            warn = hex(0xF9E2AF),
            path = hex(0x94e2d5),
            code = hex(0x89b4fa),
            codeBg = rgba(0x89, 0xb4, 0xfa, 0.08),
            bold = hex(0xcdd6f4),
            violet = hex(0xcba6f7),
            question = hex(0x89dceb),
            unsel = rgba(0xe8, 0xdc, 0xc4, 0.42),
            hrBorder = rgba(0xe8, 0xdc, 0xc4, 0.10),
            codeFenceBg = rgba(0x00, 0x00, 0x00, 0.28),
            codeFenceBorder = rgba(0x89, 0xb4, 0xfa, 0.25),
            codeLang = rgba(0x89, 0xb4, 0xfa, 0.50),
            tableHdrBg = rgba(0xe8, 0xdc, 0xc4, 0.08),
            tableBorder = rgba(0xe8, 0xdc, 0xc4, 0.20),
            tableBorderLight = rgba(0xe8, 0xdc, 0xc4, 0.15),
            headerColor = hex(0xcdd6f4),
            headerBorder = rgba(0xcd, 0xd6, 0xf4, 0.12),
            text = hex(0xe8dcc4),
            background = hex(0x1e1e2e),
        )

        /**
         * light leaves ansi at its default, so both palettes share the Mocha ANSI colours; a
         * light-specific ANSI set has to be passed here explicitly.
         */
        val light = TerminalPalette(
            planSel = hex(0x5B21B6),
            planSelText = hex(0x1C1917),
            planHint = rgba(0x29, 0x25, 0x24, 0.28),
            planYN = rgba(0x29, 0x25, 0x24, 0.38),
            error = hex(0xB91C1C),
            success = hex(0x15803D),
            warn = hex(0xB45309),
            path = hex(0x0F766E),
            code = hex(0x1D4ED8),
            codeBg = rgba(0x1D, 0x4E, 0xD8, 0.06),
            bold = hex(0x1C1917),
            violet = hex(0x5B21B6),
            question = hex(0x0E7490),
            unsel = rgba(0x29, 0x25, 0x24, 0.38),
            hrBorder = rgba(0x29, 0x25, 0x24, 0.12),
            codeFenceBg = rgba(0x00, 0x00, 0x00, 0.04),
            codeFenceBorder = rgba(0x1D, 0x4E, 0xD8, 0.22),
            codeLang = rgba(0x1D, 0x4E, 0xD8, 0.45),
            tableHdrBg = rgba(0x00, 0x00, 0x00, 0.04),
            tableBorder = rgba(0x29, 0x25, 0x24, 0.18),
            tableBorderLight = rgba(0x29, 0x25, 0x24, 0.12),
            headerColor = hex(0x292524),
            headerBorder = rgba(0x29, 0x25, 0x24, 0.12),
            text = hex(0x292524),
            background = hex(0xF4F1E8),
        )

        /** Opaque ARGB from a 0xRRGGBB value. */
        fun hex(rgb: Long): Long = 0xFF000000L or (rgb and 0xFFFFFFL)

        /** ARGB from channel values and an alpha fraction in 0..1. */
        fun rgba(r: Int, g: Int, b: Int, a: Double): Long =
            (((a * 255.0).roundToLong()) shl 24) or (r.toLong() shl 16) or (g.toLong() shl 8) or b.toLong()
    }
}
