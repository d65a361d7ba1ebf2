/*
 * Runs the keyboard as an input method. Key presses arrive through KeyboardView.Listener: letters
 * extend the word being typed and are traced by WordTrace, while any separator ends the word,
 * where Corrector may replace it or offer a fix and AdaptiveNgramModel learns it. After every key
 * the suggestion strip is rebuilt from the pending fix, the model's predictions and emoji, and its
 * buttons call back into pick, applyFix, insert or the model provider. The word assets load in a
 * coroutine on the IO dispatcher at creation, and until that job completes the model runs without
 * the loaded word list.
 */
package dev.localtype.keyboard

import android.content.SharedPreferences
import android.inputmethodservice.InputMethodService
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The input method: shows [KeyboardView] under a suggestion strip, types what its keys say,
 * corrects and learns finished words, and offers the model's predictions and proofreading.
 * The word list, the known words and the emoji load off the main thread when it starts.
 */
class KeyboardService : InputMethodService(), KeyboardView.Listener {
    /** A less certain fix offered for [typed], which ended with [separator]. */
    private data class Fix(val typed: String, val word: String, val separator: String)

    /**
     * Main-thread scope for the asset load and the model requests; onDestroy cancels it so that
     * pending work stops with the service.
     */
    private val scope = MainScope()
    private lateinit var store: LearnedWordsStore
    private lateinit var model: AdaptiveNgramModel
    private lateinit var provider: FoundationModelProvider
    private val wordTrace = WordTrace()
    @Volatile private var lexicon = Lexicon.EMPTY
    private var emoji = EmojiSuggestions.EMPTY
    /**
     * The corrector reads through lambdas rather than copies, so it always sees the current model,
     * which learnedChanged may replace, and the lexicon once it has loaded.
     */
    private val corrector = Corrector(
        dictionary = { model.dictionary },
        isKnown = { model.knows(it) },
        lexicon = { lexicon },
        contextCount = { previous, candidate -> model.pairCount(previous, candidate) },
    )

    /** Loads the assets; done once the keyboard can suggest and correct. */
    internal lateinit var loading: Job

    /**
     * Both are null until onCreateInputView runs; the methods that draw return early without them.
     */
    private var keyboardView: KeyboardView? = null
    private var strip: LinearLayout? = null

    private var mode = KeyboardLayout.Mode.LETTERS
    private var numberRow = false
    /**
     * Mirrors the settings checkbox and is read again on each onStartInput.
     */
    private var autocorrect = true
    /**
     * False in password fields and in fields that ask for no personalised learning; it is passed
     * along with every word the model learns or accepts.
     */
    private var persist = true
    /**
     * The editor action that Enter performs instead of typing a newline, or null.
     */
    private var enterAction: Int? = null
    /**
     * Where the finger landed for the key now being handled. onKeyTouch sets it just before onKey,
     * and onKey clears it after every key.
     */
    private var pendingTouch: Touch? = null
    /**
     * A fix that was offered but not applied; any further typing, a backspace or a new input drops
     * it.
     */
    private var pendingFix: Fix? = null
    /**
     * The words on the strip, kept so that askModel can ask for different ones.
     */
    private var shown: List<String> = emptyList()

    /** Clearing the learned words in settings makes the keyboard forget them too. */
    private val learnedChanged = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == null) model = AdaptiveNgramModel(store, dictionary = model.dictionary)
        // Runs for every change to the learned-words preferences. The model is rebuilt, keeping
        // the loaded dictionary, only for the null key that clearing sends, while the corrector's
        // recent answers are dropped on every change.
        corrector.forgetRecentAnswers()
    }

    override fun onCreate() {
        super.onCreate()
        store = LearnedWordsStore(this)
        // SharedPreferences holds its listeners only weakly, so the listener is kept in a field to
        // stay alive; onDestroy unregisters it.
        store.prefs.registerOnSharedPreferenceChangeListener(learnedChanged)
        model = AdaptiveNgramModel(store)
        provider = FoundationModelProviderFactory.create(this)
        // Reading, parsing and preparing the corrector happen on IO; only the dictionary
        // assignment and the strip refresh come back to the main thread, where the model is
        // otherwise used.
        loading = scope.launch {
            val words = withContext(Dispatchers.IO) {
                val words = WordDictionary.parse(asset(WORDS_ASSET))
                lexicon = Lexicon.parse(asset(LEXICON_ASSET))
                emoji = EmojiSuggestions.parse(asset(EMOJI_ASSET))
                corrector.prepare(words, lexicon)
                words
            }
            model.dictionary = words
            updateStrip()
        }
    }

    /**
     * Reads the whole asset into memory before handing it over as lines; use closes the stream
     * even if reading fails.
     */
    private fun asset(name: String): Sequence<String> =
        assets.open(name).bufferedReader().use { it.readLines() }.asSequence()

    override fun onDestroy() {
        // Undoes onCreate's steps before the base class tears down.
        store.prefs.unregisterOnSharedPreferenceChangeListener(learnedChanged)
        provider.close()
        scope.cancel()
        super.onDestroy()
    }

    override fun onCreateInputView(): View {
        val background = getColor(R.color.kb_background)
        strip = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(background)
        }
        keyboardView = KeyboardView(this).also { it.listener = this }
        applyLayout()
        updateStrip()
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(background)
            // The strip height is converted from dp to pixels: 44 dp at density 2.0 is 88 px.
            addView(strip, LinearLayout.LayoutParams.MATCH_PARENT, (STRIP_HEIGHT_DP * resources.displayMetrics.density).toInt())
            addView(keyboardView)
        }
    }

    /** Reads the settings and the field's options each time input starts. */
    override fun onStartInput(attribute: EditorInfo, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        val settings = getSharedPreferences(SettingsActivity.PREFS, MODE_PRIVATE)
        autocorrect = settings.getBoolean(SettingsActivity.KEY_AUTOCORRECT, true)
        numberRow = settings.getBoolean(SettingsActivity.KEY_NUMBER_ROW, false)
        provider.setKeepLoaded(settings.getBoolean(SettingsActivity.KEY_KEEP_MODEL_LOADED, false))
        persist = !isPrivate(attribute)
        // Keeps the action only if it has a label here and the field didn't set
        // IME_FLAG_NO_ENTER_ACTION. For example, a search field gets "Search", while a field that
        // sets the flag gets a newline.
        val action = attribute.imeOptions and EditorInfo.IME_MASK_ACTION
        enterAction = action.takeIf {
            it in ENTER_LABELS && attribute.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION == 0
        }
        // A new field starts on the letters with no half-traced word and no stale fix.
        mode = KeyboardLayout.Mode.LETTERS
        wordTrace.finish()
        pendingFix = null
        applyLayout()
        updateStrip()
    }

    /**
     * True for text or number password variations, or when the field asks for no personalised
     * learning; persist is then false for the whole input.
     */
    private fun isPrivate(info: EditorInfo): Boolean {
        val variation = info.inputType and InputType.TYPE_MASK_VARIATION
        val password = when (info.inputType and InputType.TYPE_MASK_CLASS) {
            InputType.TYPE_CLASS_TEXT -> variation in TEXT_PASSWORDS
            InputType.TYPE_CLASS_NUMBER -> variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else -> false
        }
        return password || info.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0
    }

    private fun applyLayout() {
        val view = keyboardView ?: return
        // Rebuilt each time so that the mode, the number-row setting and whether a switch-keyboard
        // key is offered all take effect.
        view.layout = KeyboardLayout.build(mode, shouldOfferSwitchingToNextInputMethod(), numberRow)
        // Actions that are unknown or suppressed show "↵".
        view.enterLabel = ENTER_LABELS[enterAction] ?: "↵"
    }

    // --- keys ---

    override fun onKeyTouch(key: Key, dx: Float, dy: Float) {
        // The touch is the key's centre shifted by dx and dy: a tap 0.2 to the left of "t" at
        // (4.5, 0.5) gives (4.3, 0.5). A key whose label doesn't start with a letter gives null.
        pendingTouch = key.label.firstOrNull()?.let(KeyGeometry::center)?.let { Touch(it.x + dx, it.y + dy) }
    }

    override fun onKey(action: KeyAction) {
        val view = keyboardView ?: return
        val ic = currentInputConnection ?: return
        when (action) {
            is KeyAction.Text -> {
                val text = if (view.shiftState == KeyboardView.ShiftState.OFF) action.value else action.value.uppercase()
                // Letters, digits and apostrophes grow the word; any other text, such as
                // punctuation, ends it first, so "hi," runs endWord on "hi" with "," as the
                // separator.
                if (text.all { it.isLetterOrDigit() || it == '\'' }) typeLetter(text) else endWord(text)
                // Shift is one-shot: ON returns to OFF after a single character, while LOCKED
                // stays.
                if (view.shiftState == KeyboardView.ShiftState.ON) view.shiftState = KeyboardView.ShiftState.OFF
            }
            // Each press steps from OFF to ON, to LOCKED, then back to OFF.
            KeyAction.Shift -> view.shiftState = when (view.shiftState) {
                KeyboardView.ShiftState.OFF -> KeyboardView.ShiftState.ON
                KeyboardView.ShiftState.ON -> KeyboardView.ShiftState.LOCKED
                KeyboardView.ShiftState.LOCKED -> KeyboardView.ShiftState.OFF
            }
            KeyAction.Backspace -> {
                // Deletes one code point, so a character outside the BMP, such as most emoji, goes
                // in a single press.
                ic.deleteSurroundingTextInCodePoints(1, 0)
                pendingFix = null
                // The trace is told which word is left, so it can drop its last touch or give up
                // when the two no longer match.
                wordTrace.backspace(currentWord(textBeforeCursor()))
            }
            KeyAction.Space -> endWord(" ")
            // In a field with an editor action, Enter performs that action and types nothing.
            KeyAction.Enter -> enterAction?.let(ic::performEditorAction) ?: endWord("\n")
            KeyAction.ToSymbols -> switchMode(KeyboardLayout.Mode.SYMBOLS)
            KeyAction.ToMoreSymbols -> switchMode(KeyboardLayout.Mode.MORE_SYMBOLS)
            KeyAction.ToLetters -> switchMode(KeyboardLayout.Mode.LETTERS)
            KeyAction.SwitchKeyboard -> switchToNextInputMethod(false)
        }
        // Cleared after every key, so a later key without a touch of its own falls back to its
        // centre rather than to a stale position.
        pendingTouch = null
        updateStrip()
    }

    override fun onLongPressSpace() {
        getSystemService(InputMethodManager::class.java)?.showInputMethodPicker()
    }

    private fun switchMode(next: KeyboardLayout.Mode) {
        mode = next
        applyLayout()
    }

    /** A letter of the word being typed, traced where the finger landed or at its key's centre. */
    private fun typeLetter(text: String) {
        // Depends on onKeyTouch's touch, which onKey clears only after this returns.
        val touch = pendingTouch ?: KeyGeometry.center(text[0])
        // The word so far is read before the letter is committed, so the trace can check it
        // against its touches. Text longer than one character gets no touch.
        if (touch != null && text.length == 1) wordTrace.letter(currentWord(textBeforeCursor()), touch)
        else wordTrace.revisit()
        pendingFix = null
        currentInputConnection.commitText(text, 1)
    }

    /** A word ends with [separator]: it is corrected or a fix is offered, learned, then the separator typed. */
    private fun endWord(separator: String) {
        val ic = currentInputConnection
        val before = textBeforeCursor()
        val word = currentWord(before)
        pendingFix = null
        if (word.isNotEmpty()) {
            val start = before.dropLast(word.length)
            val previous = currentWord(start.trimEnd()).ifEmpty { null }
            val touches = wordTrace.touchesFor(word)
            val sentenceStart = model.isSentenceStart(start)
            // Capitalises a fix's first letter only when the typed word started with a capital, so
            // "Teh" fixed to "the" becomes "The"; otherwise the fix keeps its own case.
            val sameCase = { fix: String -> fix.replaceFirstChar { if (word[0].isUpperCase()) it.uppercaseChar() else it } }
            // With autocorrect off no silent fix is made, but a suggestion can still be offered
            // below.
            val fix = if (autocorrect) corrector.correct(word, touches, previous, sentenceStart) else null
            if (fix != null) {
                // Deletes exactly the typed word before committing the fix, so only that word
                // changes.
                ic.deleteSurroundingText(word.length, 0)
                ic.commitText(sameCase(fix), 1)
            } else {
                // Records the typed word and its separator so that applyFix can later check the
                // text still ends with them.
                corrector.suggest(word, touches, previous, sentenceStart)?.let { pendingFix = Fix(word, sameCase(it), separator) }
            }
            // Learns from the text after any fix is applied, before the separator is typed.
            model.learnTypedWord(textBeforeCursor(), persist)
            wordTrace.finish()
        }
        // The separator always goes in last, even after an empty word such as a second space.
        ic.commitText(separator, 1)
    }

    // --- suggestion strip ---

    /** Candidates for the text before the cursor: an offered fix, emoji, then the model's predictions. */
    private fun updateStrip() {
        // There is nothing to show before the input view exists; onCreateInputView calls this
        // again.
        if (strip == null) return
        val before = textBeforeCursor()
        val fix = pendingFix
        // The offered fix leads the strip and is filtered out of the predictions so that it
        // doesn't appear twice.
        val predictions = model.predict(before).filter { it.isNotBlank() && it != fix?.word }
        shown = listOfNotNull(fix?.word) + predictions
        showStrip(
            shown.map { word ->
                candidate(word, getString(R.string.suggestion_description, word)) {
                    // Tapping the offered fix replaces the already-ended word; tapping any other
                    // word replaces the word being typed.
                    if (word == fix?.word) applyFix(fix) else pick(word)
                }
            } + emoji.forContext(before, currentWord(before)).map { option ->
                candidate(option, getString(R.string.emoji_insert_description, option)) { insert(option) }
            },
        )
    }

    private fun showStrip(items: List<View>) {
        val strip = strip ?: return
        // Rebuilt from scratch each time: the model button first, then the items, with
        // proofreading last.
        strip.removeAllViews()
        strip.addView(icon(R.drawable.ic_predict, R.string.model_trigger) { askModel() })
        items.forEach(strip::addView)
        strip.addView(candidate(getString(R.string.proofread_action), getString(R.string.proofread_action)) { proofread() })
    }

    /**
     * Replaces the strip's contents with a status line and any items after it, keeping the model
     * and proofread buttons.
     */
    private fun message(text: Int, vararg items: View) =
        showStrip(listOf(label(getString(text))) + items)

    /** Puts [word] in place of the word being typed, then a space, and teaches the model. */
    private fun pick(word: String) {
        val ic = currentInputConnection ?: return
        val before = textBeforeCursor()
        val typed = currentWord(before)
        // Removes only the partial word, so picking "hello" after typing "hel" gives "hello ".
        ic.deleteSurroundingText(typed.length, 0)
        ic.commitText("$word ", 1)
        // The previous word comes from the text as it was before the pick, so the model learns the
        // pair of that word and the picked word.
        model.accept(currentWord(before.dropLast(typed.length).trimEnd()).ifEmpty { null }, word, persist)
        wordTrace.finish()
        updateStrip()
    }

    /** Puts the offered fix in place of the word it was offered for. */
    private fun applyFix(fix: Fix) {
        val ic = currentInputConnection ?: return
        // Swaps only while the text still ends with the typed word and its separator, so "teh "
        // becomes "the "; if the user has typed on, the fix is simply dropped.
        if (textBeforeCursor().endsWith(fix.typed + fix.separator)) {
            ic.deleteSurroundingText(fix.typed.length + fix.separator.length, 0)
            ic.commitText(fix.word + fix.separator, 1)
        }
        pendingFix = null
        updateStrip()
    }

    private fun insert(option: String) {
        currentInputConnection?.commitText(option, 1)
        updateStrip()
    }

    // --- model actions ---

    private fun askModel() {
        // The context and the shown words are captured now, because the strip switches to the
        // "generating" message next.
        val before = textBeforeCursor()
        val avoid = shown
        message(R.string.model_generating)
        scope.launch {
            // Asks off the main thread for three words unlike those already on the strip; the
            // result is shown back on the main scope.
            val words = withContext(Dispatchers.Default) { provider.predict(before, 3, avoid) }
            message(R.string.model_showing, *words.map { word ->
                candidate(word, getString(R.string.suggestion_description, word)) { pick(word) }
            }.toTypedArray())
        }
    }

    private fun proofread() {
        val ic = currentInputConnection ?: return
        val before = textBeforeCursor()
        // Up to 200 characters on each side of the cursor form the text that is proofread.
        val after = ic.getTextAfterCursor(MAX_CONTEXT, 0)?.toString().orEmpty()
        val text = before + after
        message(R.string.proofread_working)
        scope.launch {
            val proposal = withContext(Dispatchers.Default) { provider.proofread(text) }
            when (proposal) {
                null -> message(R.string.proofread_unavailable)
                // A proposal equal to the input means there is nothing to change.
                text -> message(R.string.proofread_no_changes)
                else -> showStrip(listOf(
                    label(proposal),
                    icon(R.drawable.ic_apply, R.string.proofread_apply) {
                        // Removes exactly the before and after lengths read when proofreading
                        // began and puts the proposal in their place.
                        ic.deleteSurroundingText(before.length, after.length)
                        ic.commitText(proposal, 1)
                        updateStrip()
                    },
                    icon(R.drawable.ic_dismiss, R.string.proofread_dismiss) { updateStrip() },
                ))
            }
        }
    }

    // --- views and text ---

    private fun label(text: String) = TextView(this).apply {
        this.text = text
        setTextColor(getColor(R.color.kb_on_key))
        setPadding(PADDING, 0, PADDING, 0)
    }

    private fun candidate(text: String, description: String, onClick: () -> Unit) = label(text).apply {
        contentDescription = description
        setBackgroundResource(R.drawable.candidate_background)
        setOnClickListener { onClick() }
    }

    /** A strip button: its word beside its image, drawn [ICON_DP] across at any density. */
    private fun icon(drawable: Int, description: Int, onClick: () -> Unit) =
        candidate(getString(description), getString(description), onClick).apply {
            // 16 dp icons are 48 px square at density 3.0.
            val size = (ICON_DP * resources.displayMetrics.density).toInt()
            setCompoundDrawablesRelative(getDrawable(drawable)?.apply { setBounds(0, 0, size, size) }, null, null, null)
            compoundDrawablePadding = PADDING / 2
        }

    /**
     * At most MAX_CONTEXT characters, and empty when there is no input connection.
     */
    private fun textBeforeCursor(): String =
        currentInputConnection?.getTextBeforeCursor(MAX_CONTEXT, 0)?.toString().orEmpty()

    /** The word being typed: the letters, digits and apostrophes right before [before]'s end. */
    private fun currentWord(before: String): String = before.takeLastWhile { it.isLetterOrDigit() || it == '\'' }

    companion object {
        const val WORDS_ASSET = "words.tsv"
        const val LEXICON_ASSET = "lexicon.txt"
        const val EMOJI_ASSET = "emoji.tsv"
        /**
         * The most characters read on either side of the cursor, for context and for proofreading.
         */
        private const val MAX_CONTEXT = 200
        private const val STRIP_HEIGHT_DP = 44
        private const val PADDING = 24
        private const val ICON_DP = 16

        /** The return key's label for each editor action it performs. */
        private val ENTER_LABELS = mapOf(
            EditorInfo.IME_ACTION_GO to "Go",
            EditorInfo.IME_ACTION_SEND to "Send",
            EditorInfo.IME_ACTION_SEARCH to "Search",
            EditorInfo.IME_ACTION_NEXT to "Next",
            EditorInfo.IME_ACTION_DONE to "Done",
        )

        /**
         * The text variations that isPrivate treats as password fields.
         */
        private val TEXT_PASSWORDS = setOf(
            InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
        )
    }
}
