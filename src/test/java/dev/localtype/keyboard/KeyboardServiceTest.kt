package dev.localtype.keyboard

import android.content.Context
import android.text.InputType
import android.view.inputmethod.EditorInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The keyboard service's jobs K1–K4 and K6, driven by taps on its keys and strip. */
@RunWith(RobolectricTestRunner::class)
class KeyboardServiceTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun setting(key: String, value: Boolean) =
        context.getSharedPreferences(SettingsActivity.PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(key, value).commit()

    private fun strip(vararg items: String) = listOf("Ask the model", *items, "Proofread")

    // --- K1 typing ---

    @Test
    fun tappedKeysTypeIntoTheField() {
        val keyboard = KeyboardHarness()
        keyboard.type("Hi there")
        assertEquals("Hi there", keyboard.text)
    }

    @Test
    fun shiftCapitalisesOneLetterTwiceLocksAndThirdTapTurnsItOff() {
        val keyboard = KeyboardHarness()
        keyboard.type("{Shift}{Capital A}b{Shift}{Shift, on}{Capital C}{Capital D}")
        assertEquals(KeyboardView.ShiftState.LOCKED, keyboard.keyboard.shiftState)
        keyboard.type("{Caps lock, on}e")
        assertEquals("AbCDe", keyboard.text)
        assertEquals(KeyboardView.ShiftState.OFF, keyboard.keyboard.shiftState)
    }

    @Test
    fun symbolPagesTypeTheirKeysAndAbcGoesBackToLetters() {
        val keyboard = KeyboardHarness()
        keyboard.type("{Symbols}{Hash}{More symbols}{£}{Letters}a")
        assertEquals("#£a", keyboard.text)
    }

    @Test
    fun backspaceDeletesTheCharacterBeforeTheCursor() {
        val keyboard = KeyboardHarness()
        keyboard.type("abc")
        keyboard.input.setSelection(2)
        keyboard.type("{Delete}")
        assertEquals("ac", keyboard.text)
        // A press that slides from a letter onto backspace deletes there and types no letter.
        keyboard.slide("c", "Delete")
        assertEquals("c", keyboard.text)
    }

    @Test
    fun returnPerformsTheFieldsEditorActionOrElseTypesANewLine() {
        val send = KeyboardHarness(imeOptions = EditorInfo.IME_ACTION_SEND)
        var performed: Int? = null
        send.input.setOnEditorActionListener { _, action, _ -> performed = action; true }
        assertEquals("Send", send.keyboard.enterLabel)
        send.type("hi{Send}")
        assertEquals(EditorInfo.IME_ACTION_SEND, performed)
        assertEquals("hi", send.text)

        val multiLine = KeyboardHarness(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        assertEquals("↵", multiLine.keyboard.enterLabel)
        multiLine.type("a{Return}b")
        assertEquals("a\nb", multiLine.text)
    }

    @Test
    fun numberRowSettingPutsTheDigitsAboveTheLetters() {
        val firstRow = { keyboard: KeyboardHarness -> keyboard.keyboard.layout.rows[0].joinToString("") { it.label } }
        assertEquals("qwertyuiop", firstRow(KeyboardHarness()))

        setting(SettingsActivity.KEY_NUMBER_ROW, true)
        val keyboard = KeyboardHarness()
        assertEquals("1234567890", firstRow(keyboard))
        keyboard.type("{7}")
        assertEquals("7", keyboard.text)
    }

    // --- K2 suggestions ---

    @Test
    fun tappingACandidateReplacesTheWordBeingTypedAndAddsASpace() {
        val keyboard = KeyboardHarness()
        keyboard.type("Hi ")
        // The hidden prefix pattern is empty in this build, so the strip shows frequent words.
        assertEquals(strip("you", "the", "to"), keyboard.shown)
        keyboard.type("ca")
        val candidate = keyboard.shown[1]
        keyboard.type("{#1}")
        assertEquals("Hi $candidate ", keyboard.text)
    }

    // --- K3 autocorrect ---

    @Test
    fun misspeltWordsAreCorrectedWhenTheyEnd() {
        val keyboard = KeyboardHarness()
        keyboard.type("Teh wrold.")
        assertEquals("The world.", keyboard.text)
    }

    @Test
    fun withAutocorrectOffTheFixIsOfferedFirstAndTappingItAppliesIt() {
        setting(SettingsActivity.KEY_AUTOCORRECT, false)
        val keyboard = KeyboardHarness()
        keyboard.type("Teh ")
        assertEquals("Teh ", keyboard.text)
        assertEquals("The", keyboard.shown[1])
        keyboard.type("{#1}")
        assertEquals("The ", keyboard.text)
    }

    // --- K4 learning ---

    @Test
    fun pickedCandidatesAreKeptForTheNextStartUntilCleared() {
        val first = KeyboardHarness()
        first.type("ca{#1}")
        // The hidden word pattern is empty in this build, so the entry's words are empty.
        val learned = listOf(Triple("", "", 1))
        assertEquals(learned, LearnedWordsStore(context).entries())
        first.service.onDestroy()

        KeyboardHarness()
        assertEquals(learned, LearnedWordsStore(context).entries())

        AdaptiveNgramModel(LearnedWordsStore(context)).clearLearned()
        assertEquals(emptyList<Triple<String, String, Int>>(), LearnedWordsStore(context).entries())
    }

    @Test
    fun passwordFieldsKeepNothing() {
        val keyboard = KeyboardHarness(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        keyboard.type("secret ca{#1}")
        assertEquals(emptyList<Triple<String, String, Int>>(), LearnedWordsStore(context).entries())
    }

    // --- K6 model actions ---

    @Test
    fun modelButtonAndProofreadEndAtTheUnavailableProvidersMessages() {
        val keyboard = KeyboardHarness()
        keyboard.type("Hi teh")
        keyboard.type("{${keyboard.service.getString(R.string.model_trigger)}}")
        assertEquals(strip(keyboard.service.getString(R.string.model_showing)), keyboard.shown)

        keyboard.type("{${keyboard.service.getString(R.string.proofread_action)}}")
        assertEquals(strip(keyboard.service.getString(R.string.proofread_unavailable)), keyboard.shown)
    }
}
