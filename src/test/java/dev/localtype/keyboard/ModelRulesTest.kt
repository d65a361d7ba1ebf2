package dev.localtype.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelRulesTest {
    @Test
    fun everyPageRowFillsTheRowAndTheSwitchKeyNarrowsSpace() {
        for (mode in KeyboardLayout.Mode.values()) {
            for (switchKey in listOf(false, true)) {
                val layout = KeyboardLayout.build(mode, switchKey)
                for (row in layout.rows) {
                    assertEquals(KeyboardLayout.ROW_UNITS, row.sumOf { it.widthUnits.toDouble() }.toFloat(), 1e-4f)
                }
                val bottom = layout.rows.last()
                assertEquals(switchKey, bottom.getOrNull(1)?.action == KeyAction.SwitchKeyboard)
                assertEquals(if (switchKey) 4f else 5f, bottom.single { it.action == KeyAction.Space }.widthUnits)
            }
        }
    }

    @Test
    fun numberRowLeadsAndTopRowLosesItsHeldDigits() {
        val plain = KeyboardLayout.build(KeyboardLayout.Mode.LETTERS, false)
        assertEquals("1", plain.rows[0].first().alternates.first())
        assertEquals("0", plain.rows[0].last().alternates.first())
        val numbered = KeyboardLayout.build(KeyboardLayout.Mode.LETTERS, false, numberRow = true)
        assertEquals("1234567890".map { it.toString() }, numbered.rows[0].map { it.label })
        assertEquals(listOf(KeyboardLayout.NUMBER_ROW_HEIGHT, 1f, 1f, 1f, 1f), numbered.rowHeights)
        assertEquals(plain.rows.drop(1), numbered.rows.drop(2))
        assertTrue(numbered.rows[1].none { it.alternates.firstOrNull()?.firstOrNull()?.isDigit() == true })
    }

    @Test
    fun symbolPagesLeadToEachOther() {
        fun actions(mode: KeyboardLayout.Mode) = KeyboardLayout.build(mode, false).rows.flatten().map { it.action }.toSet()
        assertTrue(KeyAction.ToSymbols in actions(KeyboardLayout.Mode.LETTERS))
        assertTrue(actions(KeyboardLayout.Mode.SYMBOLS).containsAll(listOf(KeyAction.ToMoreSymbols, KeyAction.ToLetters)))
        assertTrue(actions(KeyboardLayout.Mode.MORE_SYMBOLS).containsAll(listOf(KeyAction.ToSymbols, KeyAction.ToLetters)))
    }

    @Test
    fun dictionaryParseSkipsBadLinesMergesCaseAndLogScales() {
        val dictionary = WordDictionary.parse(
            sequenceOf("# the\t5000", "", "notab", "bad\tmany", "\t7", "The\t1000", "the\t5", "zero\t0", "apply\t50", "apple\t100"),
        )
        assertEquals(4, dictionary.size)
        assertFalse("bad" in dictionary || "notab" in dictionary || "The" in dictionary)
        assertEquals(100, dictionary.score("the"))
        assertEquals(0, dictionary.score("zero"))
        assertEquals(67, dictionary.score("apple"))
        assertEquals(0, dictionary.score("missing"))
        assertEquals(listOf("apple" to 67, "apply" to 57), dictionary.completions("app", 5))
        assertEquals(listOf("the", "apple"), dictionary.completions("", 2).map { it.first })
    }

    private class MemoryStore(var entries: List<Triple<String, String, Int>>) : AdaptiveNgramModel.LearningStore {
        var cleared = false
        override fun entries() = entries
        override fun record(previous: String, next: String) = Unit
        override fun clear() { cleared = true; entries = emptyList() }
    }

    // Scores: the 100, and 90, you 83, zebra 16.
    private val words = WordDictionary.parse(sequenceOf("the\t1000", "and\t500", "you\t300", "zebra\t2"))

    @Test
    fun predictRanksByDictionaryScoreWithinLimit() {
        val model = AdaptiveNgramModel(dictionary = words)
        assertEquals(listOf("the", "and"), model.predict("hello ", 2))
        assertEquals(listOf("the", "and", "you", "zebra"), model.predict("hello ", 9))
        assertEquals("", model.activePrefix("hello th"))
        assertTrue(runCatching { model.predict("hello ", 0) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun learnedPairsLiftWordsUntilCleared() {
        // 50 replays are capped at 12: zebra scores 16 + 12 * 6 = 88.
        val store = MemoryStore(listOf(Triple("hello", "zebra", 50)))
        val model = AdaptiveNgramModel(learningStore = store, dictionary = words)
        assertEquals(listOf("the", "and", "zebra", "you"), model.predict("hello ", 4))
        assertTrue(model.knows("zebra"))
        assertEquals(12, model.pairCount("hello", "zebra"))
        model.clearLearned()
        assertTrue(store.cleared)
        assertFalse(model.knows("zebra"))
        assertEquals(0, model.pairCount("hello", "zebra"))
        assertEquals(listOf("the", "and", "you", "zebra"), model.predict("hello ", 4))
    }

    @Test
    fun emojiParseSkipsUnusableLinesAndKeepsOnePerPhrase() {
        val emoji = EmojiSuggestions.parse(
            sequenceOf("# hi\t😀", "", "notab", "\t😀", "dog\t", "dog\t  ", "hi\t😀", "hi\t👋", "cat\t🐱", "Cat\t😺"),
        )
        assertEquals(2, emoji.size)
    }

    @Test
    fun generatedCandidatesAreTrimmedDeduplicatedAndLimited() {
        val words = "1. Hello world\n2) hello\n- a\nthere\n\n3. fine"
        assertEquals(listOf("hello", "there", "fine"), parseWordCandidates(words, 5))
        assertEquals(listOf("hello"), parseWordCandidates(words, 1))
        val phrases = "Good morning\ngood morning\nx\n\nsee you soon"
        assertEquals(listOf("good morning", "see you soon"), parsePhraseCandidates(phrases, 5))
        assertEquals(listOf("good morning"), parsePhraseCandidates(phrases, 1))
    }

    @Test
    fun cleanProofreadStripsLabelsAndRejectsFarOffLengths() {
        assertEquals("I am here.", cleanProofread("i am here", "Corrected: I am here."))
        assertEquals("I am here.", cleanProofread("i am here", "Here is the corrected text:\n\nI am here.\nDone"))
        assertNull(cleanProofread("hi there", "Sure! I fixed the spelling and the capitalisation for you."))
        assertNull(cleanProofread("hi there", "Hi"))
        assertNull(cleanProofread("hi there", "  "))
    }

    @Test
    fun releaseIsNewerOnlyWithAHigherCode() {
        assertTrue(ReleaseInfo(3, "1.2").isNewerThan(2))
        assertFalse(ReleaseInfo(3, "1.2").isNewerThan(3))
    }
}
