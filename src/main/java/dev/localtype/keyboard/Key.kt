/*
 * Describes the keys a layout is built from. Each Key pairs what is drawn with a KeyAction, which
 * KeyboardService's onKey dispatches on, and a KeyStyle that sets its colour.
 */
package dev.localtype.keyboard

/**
 * One key of a [KeyboardLayout]: what it shows, what it does, how many width units it takes,
 * how it is drawn, what a screen reader says for it and what a long press offers.
 */
data class Key(
    val label: String,
    val action: KeyAction,
    val widthUnits: Float = 1f,
    val style: KeyStyle = KeyStyle.DEFAULT,
    val description: String = label,
    val alternates: List<String> = emptyList(),
) {
    val width: Float get() = widthUnits

    /**
     * Read by a screen reader. Because description defaults to the label, a key needs its own only
     * when the label alone doesn't say what the key does.
     */
    val spokenLabel: String get() = description
}

/** What a key does when it is tapped. */
sealed interface KeyAction {
    /**
     * The text that is typed; KeyboardService upper-cases it while shift is on.
     */
    data class Text(val value: String) : KeyAction
    data object Shift : KeyAction
    data object Backspace : KeyAction
    data object Enter : KeyAction
    data object Space : KeyAction
    data object ToSymbols : KeyAction
    data object ToMoreSymbols : KeyAction
    data object ToLetters : KeyAction
    data object SwitchKeyboard : KeyAction
}

/** How a key is coloured. */
enum class KeyStyle { DEFAULT, MODIFIER, ACCENT, SPACE }
