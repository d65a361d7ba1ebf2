/*
 * Builds the on-screen key grid for each keyboard mode as rows of Key values, with a height factor
 * for each row. build picks a private builder for the mode, and each builder ends with the shared
 * bottomRow. In letter mode an optional digit row can be put on top; when it is, the top letter
 * row stops carrying digits on hold. Text keys type their own label, get a spoken description from
 * spokenName, and take hold alternates from ACCENTS or NUMBER_ALTERNATES.
 */
package dev.localtype.keyboard

/**
 * rowHeights runs parallel to rows, one factor per row, and defaults to 1 for each. Code that adds
 * a row must add a height at the same index, as withNumberRow does.
 */
data class KeyboardLayout(
    val rows: List<List<Key>>,
    val rowHeights: List<Float> = List(rows.size) { 1f },
) {
    enum class Mode { LETTERS, SYMBOLS, MORE_SYMBOLS }

    companion object {
        // Width units that make up one full row of keys.
        const val ROW_UNITS = 10f
        // The optional top number row is shorter than the letter rows.
        const val NUMBER_ROW_HEIGHT = 0.8f

        fun build(
            mode: Mode,
            showSwitchKey: Boolean,
            numberRow: Boolean = false,
        ): KeyboardLayout = when (mode) {
            // With the digit row on, digitsOnHold is false, so q to p lose their held digits and
            // start their alternates with accents.
            Mode.LETTERS ->
                if (numberRow) withNumberRow(letters(showSwitchKey, digitsOnHold = false))
                else letters(showSwitchKey)
            // numberRow is ignored here and for MORE_SYMBOLS, so the symbol pages always have four
            // rows.
            Mode.SYMBOLS -> symbols(showSwitchKey)
            Mode.MORE_SYMBOLS -> moreSymbols(showSwitchKey)
        }

        private fun withNumberRow(layout: KeyboardLayout): KeyboardLayout {
            // Each digit Char looks up its own hold list. orEmpty gives a key with no alternates
            // if a digit has no entry.
            val digits = "1234567890".map { digit ->
                textKey(digit.toString(), NUMBER_ALTERNATES[digit].orEmpty())
            }
            // Both lists get an item prepended, so the letter layout becomes five rows with
            // heights 0.8, 1, 1, 1, 1.
            return KeyboardLayout(
                rows = listOf(digits) + layout.rows,
                rowHeights = listOf(NUMBER_ROW_HEIGHT) + layout.rowHeights,
            )
        }

        // Hold alternates for the keys of the optional number row.
        private val NUMBER_ALTERNATES = mapOf(
            '1' to listOf("!", "¹", "½", "⅓", "¼", "⅛"),
            '2' to listOf("@", "²", "⅔"),
            '3' to listOf("#", "³", "¾", "⅜"),
            '4' to listOf("$", "⁴"),
            '5' to listOf("%", "‰", "⅝"),
            '6' to listOf("^"),
            '7' to listOf("&", "⅞"),
            '8' to listOf("*", "∞"),
            '9' to listOf("("),
            '0' to listOf(")", "°", "ⁿ", "∅"),
        )

        // Extended characters shown on hold (long-press), keyed by lowercase letter.
        val ACCENTS: Map<Char, List<String>> = mapOf(
            'a' to listOf("á", "à", "â", "ä", "ã", "å", "ā", "æ", "ɑ", "ɐ", "ə", "ɒ"),
            'b' to listOf("ß", "β", "ɓ", "ʙ"),
            'c' to listOf("ç", "ć", "č", "ĉ", "ɕ"),
            'd' to listOf("ď", "đ", "ð", "ɖ", "ɗ"),
            'e' to listOf("é", "è", "ê", "ë", "ē", "ę", "ė", "ɛ", "ə", "ɘ", "ɜ"),
            'f' to listOf("ƒ", "ɸ"),
            'g' to listOf("ğ", "ĝ", "ġ", "ɡ", "ɣ", "ɠ", "ɢ"),
            'h' to listOf("ĥ", "ħ", "ɦ", "ɥ", "ʜ"),
            'i' to listOf("í", "ì", "î", "ï", "ī", "į", "ı", "ɪ", "ɨ"),
            'j' to listOf("ĵ", "ʝ", "ɟ"),
            'k' to listOf("ķ", "ǩ"),
            'l' to listOf("ł", "ľ", "ĺ", "ļ", "ɫ", "ɬ", "ɭ", "ʟ"),
            'm' to listOf("ɱ"),
            'n' to listOf("ñ", "ń", "ň", "ņ", "ŋ", "ɲ", "ɳ", "ɴ"),
            'o' to listOf("ó", "ò", "ô", "ö", "õ", "ø", "ō", "œ", "ɔ", "ɵ", "ʊ"),
            'p' to listOf("þ", "ɸ"),
            'q' to listOf("ʔ", "ʕ"),
            'r' to listOf("ř", "ŕ", "ɹ", "ɾ", "ʁ", "ʀ", "ɽ"),
            's' to listOf("ś", "š", "ş", "ș", "ß", "ʃ", "ʂ"),
            't' to listOf("ť", "ţ", "ț", "þ", "θ", "ʈ"),
            'u' to listOf("ú", "ù", "û", "ü", "ū", "ů", "ų", "ʊ", "ʉ", "ʌ"),
            'v' to listOf("ʋ", "ʌ"),
            'w' to listOf("ŵ", "ʍ", "ɯ"),
            'x' to listOf("χ"),
            'y' to listOf("ý", "ÿ", "ŷ", "ʏ", "ɥ"),
            'z' to listOf("ž", "ź", "ż", "ʒ", "ʐ", "ʑ"),
        )

        private fun letters(showSwitchKey: Boolean, digitsOnHold: Boolean = true): KeyboardLayout {
            // Top-row keys may carry a held digit first (q = 1 ... p = 0).
            fun accented(ch: Char, digit: Int? = null): Key {
                // Indices 1 to 10 come in from row1, and % 10 turns p's 10 into "0". The digit
                // goes before the accents, so q holds "1", "ʔ", "ʕ".
                val heldDigit = if (digitsOnHold && digit != null) listOf((digit % 10).toString()) else emptyList()
                return textKey(ch.toString(), heldDigit + ACCENTS[ch].orEmpty())
            }
            // The digit passed is the position plus one, so only this row carries held digits.
            // Rows 2 and 3 call accented without one.
            val row1 = "qwertyuiop".mapIndexed { i, ch -> accented(ch, i + 1) }
            // Half-unit spacers sit on each side of the nine home-row letters, which offsets them
            // from the ten keys above. Spacers are keys whose action types empty text.
            val row2 = listOf(spacer(0.5f)) +
                "asdfghjkl".map { accented(it) } + spacer(0.5f)
            // Shift and backspace are both 1.5 units wide and frame the seven bottom letters.
            val row3 = listOf(Key("⇧", KeyAction.Shift, 1.5f, KeyStyle.MODIFIER, description = "Shift")) +
                "zxcvbnm".map { accented(it) } + backspace()
            val row4 = bottomRow(
                Key("?123", KeyAction.ToSymbols, 1.5f, KeyStyle.MODIFIER, description = "Symbols"),
                showSwitchKey,
            )
            return KeyboardLayout(listOf(row1, row2, row3, row4))
        }

        private fun symbols(showSwitchKey: Boolean): KeyboardLayout {
            val row1 = "1234567890".map { textKey(it.toString()) }
            val row2 = listOf("@", "#", "$", "_", "&", "-", "+", "(", ")", "/")
                .map { textKey(it) }
            // The label is the three characters =\<, and this key leads to the MORE_SYMBOLS page.
            // That page's row 3 has a ?123 key that leads back.
            val row3 = listOf(
                Key("=\\<", KeyAction.ToMoreSymbols, 1.5f, KeyStyle.MODIFIER, description = "More symbols"),
            ) + listOf("*", "\"", "'", ":", ";", "!", "?")
                .map { textKey(it) } + backspace()
            // Both symbol pages use the ABC key as the bottom row's mode key, which returns to
            // letters.
            val row4 = bottomRow(abc(), showSwitchKey)
            return KeyboardLayout(listOf(row1, row2, row3, row4))
        }

        private fun moreSymbols(showSwitchKey: Boolean): KeyboardLayout {
            val row1 = listOf("~", "`", "|", "•", "√", "π", "÷", "×", "¶", "∆")
                .map { textKey(it) }
            val row2 = listOf("£", "€", "¥", "¢", "^", "°", "=", "{", "}", "\\")
                .map { textKey(it) }
            val row3 = listOf(
                Key("?123", KeyAction.ToSymbols, 1.5f, KeyStyle.MODIFIER, description = "Symbols"),
            ) + listOf("%", "©", "®", "™", "✓", "[", "]")
                .map { textKey(it) } + backspace()
            val row4 = bottomRow(abc(), showSwitchKey)
            return KeyboardLayout(listOf(row1, row2, row3, row4))
        }

        /**
         * The row width stays the same with or without the switch key. Space shrinks from 5 to 4
         * units to make room for the 1-unit globe key. In both cases mode key, space and enter add
         * up to 8 units plus the comma and period keys.
         */
        private fun bottomRow(modeKey: Key, showSwitchKey: Boolean): List<Key> {
            val keys = mutableListOf<Key>()
            keys += modeKey
            if (showSwitchKey) {
                keys += Key("🌐", KeyAction.SwitchKeyboard, 1f, KeyStyle.MODIFIER,
                    description = "Next keyboard")
            }
            // Comma holds quotes and common joiners. Its label is still typed as a plain Text
            // action.
            keys += textKey(",", listOf("'", "\"", "-", "@", "&"))
            keys += Key(
                "", KeyAction.Space,
                widthUnits = if (showSwitchKey) 4f else 5f,
                style = KeyStyle.SPACE,
                description = "Space",
            )
            // Period holds sentence punctuation, including a comma and an ellipsis.
            keys += textKey(".", listOf("?", "!", ",", ";", ":", "…", "'", "\""))
            // Enter is the only key given the ACCENT style.
            keys += Key("↵", KeyAction.Enter, 1.5f, KeyStyle.ACCENT, description = "Return")
            return keys
        }

        // Text keys get a spoken description so screen readers announce more
        // than the raw glyph.
        private fun textKey(value: String, alternates: List<String> = emptyList()) =
            Key(value, KeyAction.Text(value), description = spokenName(value), alternates = alternates)
        private fun abc() =
            Key("ABC", KeyAction.ToLetters, 1.5f, KeyStyle.MODIFIER, description = "Letters")
        private fun backspace() =
            Key("⌫", KeyAction.Backspace, 1.5f, KeyStyle.MODIFIER, description = "Delete")
        /**
         * Spacers get no description or style, so screen readers get no custom name for them.
         */
        private fun spacer(width: Float) =
            Key("", KeyAction.Text(""), widthUnits = width)

        /**
         * Only the listed punctuation gets a word. Any other value, such as letters, digits,
         * accented characters or currency signs other than $, is returned as is, so "q" is
         * described as "q" and "€" as "€".
         */
        fun spokenName(value: String): String = when (value) {
            "@" -> "At"
            "#" -> "Hash"
            "$" -> "Dollar sign"
            "&" -> "Ampersand"
            "(" -> "Left parenthesis"
            ")" -> "Right parenthesis"
            "_" -> "Underscore"
            "'" -> "Apostrophe"
            "\"" -> "Quote"
            ":" -> "Colon"
            ";" -> "Semicolon"
            "!" -> "Exclamation mark"
            "?" -> "Question mark"
            "-" -> "Dash"
            "+" -> "Plus"
            "." -> "Period"
            "," -> "Comma"
            "*" -> "Asterisk"
            "/" -> "Slash"
            "\\" -> "Backslash"
            "%" -> "Percent"
            "°" -> "Degree sign"
            "=" -> "Equals"
            "^" -> "Caret"
            else -> value
        }
    }
}
