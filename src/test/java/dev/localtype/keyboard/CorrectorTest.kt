/*
 * Tests when the corrector fixes, suggests or leaves a word, using key positions from KeyGeometry
 * and touch histories from WordTrace. A small fixed dictionary and lexicon give known scores, and
 * touches are placed at key centres or at chosen points to steer which nearby key a slip is read
 * as.
 */
package dev.localtype.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CorrectorTest {
    // Scores: the 100, cat/car 90, bid 55, thw/bod 40 (weak: below 50 and not in the lexicon).
    private val dictionary = WordDictionary.parse(
        sequenceOf("the\t1000", "cat\t500", "car\t500", "hello\t400", "world\t300", "thw\t15", "bod\t15", "bid\t44"),
    )
    private val lexicon = Lexicon(setOf("the", "cat", "car", "hello", "world"))
    /**
     * Built with only a dictionary and a lexicon; the other lookups take the constructor's
     * defaults.
     */
    private val corrector = Corrector({ dictionary }, lexicon = { lexicon })

    private fun center(ch: Char) = KeyGeometry.center(ch)!!

    @Test
    fun touchesNearDifferentKeysPickDifferentWords() {
        // "f" sits below the gap between "r" and "t"; the touch decides.
        val nearT = listOf(center('c'), center('a'), Touch(4.3f, 1.0f))
        // The "f" key centre is (4.0, 1.5). The touch (4.3, 1.0) is 0.29 squared units from "t" at
        // (4.5, 0.5) and 0.89 from "r" at (3.5, 0.5), and (3.7, 1.0) is the reverse.
        val nearR = listOf(center('c'), center('a'), Touch(3.7f, 1.0f))
        assertEquals("cat", corrector.correct("caf", nearT))
        assertEquals("car", corrector.correct("caf", nearR))
    }

    @Test
    fun closeCandidatesAreOnlySuggested() {
        // From the "f" key centre, "car" and "cat" cost the same: no silent fix, the tie goes by word.
        assertNull(corrector.correct("caf"))
        // From (4.0, 1.5), both "r" and "t" are 1.25 squared units away.
        assertEquals("car", corrector.suggest("caf"))
    }

    @Test
    fun aMissedApostropheStaysAffordableBehindTwoStrongFinalists() {
        // "don" and "dot" (100, one extra key each) leave "don't" (80) a limit of about 0.29.
        val words = WordDictionary.parse(sequenceOf("don\t1000", "dot\t1000", "don't\t250"))
        assertEquals("don't", Corrector({ words }).suggest("dont"))
    }

    @Test
    fun capitalisedWordsGetOneEditOrNone() {
        // The corrector answers in lower case; KeyboardService restores the capital when it
        // commits the fix.
        assertEquals("the", corrector.correct("Teh"))
        // Two slips: too many for a capitalised word mid-sentence, fine at a sentence start.
        assertNull(corrector.suggest("Hwllp"))
        assertEquals("hello", corrector.correct("Hwllp", sentenceStart = true))
        assertNull(corrector.suggest("TEh", sentenceStart = true))
    }

    @Test
    fun weakWordsNeedAClearlyStrongerCandidateAndKnownWordsStay() {
        assertEquals("the", corrector.correct("thw"))
        // "bid" is only 15 points above "bod": neither fixed nor offered.
        assertNull(corrector.suggest("bod"))
        // A weak word that the lexicon knows is left alone.
        val knowsThw = Corrector({ dictionary }, lexicon = { Lexicon(setOf("the", "thw")) })
        assertNull(knowsThw.suggest("thw"))
        // isKnown, which the service wires to the model's known words, protects a word in the same
        // way; the default corrector below still fixes it.
        assertNull(Corrector({ dictionary }, isKnown = { it == "wrold" }).suggest("wrold"))
        assertEquals("world", corrector.correct("wrold"))
    }

    @Test
    fun editDistanceCountsTranspositionsAndStopsPastLimit() {
        assertEquals(1, Corrector.editDistance("teh", "the", 2))
        assertEquals(3, Corrector.editDistance("kitten", "sitting", 3))
        // Past the limit, the result is the limit plus one rather than the true distance, so 4 is
        // reported as 2.
        assertEquals(2, Corrector.editDistance("abcd", "wxyz", 1))
        // Here the true distance, 3, is also the limit plus one.
        assertEquals(3, Corrector.editDistance("abc", "abcdef", 2))
    }

    @Test
    fun keysSitOneUnitApartWithRowsOffset() {
        assertEquals(1f, KeyGeometry.distance('q', 'w')!!, 1e-4f)
        assertEquals(1f, KeyGeometry.distance('a', 's')!!, 1e-4f)
        // "q" at (0.5, 0.5) to "a" at (1.0, 1.5) is √(0.25 + 1).
        assertEquals(Math.sqrt(1.25).toFloat(), KeyGeometry.distance('q', 'a')!!, 1e-4f)
        // "a" at (1.0, 1.5) to "z" at (2.0, 2.5) is √(1 + 1).
        assertEquals(Math.sqrt(2.0).toFloat(), KeyGeometry.distance('a', 'z')!!, 1e-4f)
        assertEquals(center('a'), KeyGeometry.center('A'))
        assertNull(KeyGeometry.center('1'))
        assertNull(KeyGeometry.distance('a', '\''))
        // Diagonal keys in adjacent rows count as neighbours; "q" to "z" is 2.5 units apart, and
        // "1" has no letter key.
        assertTrue(Corrector.areNeighbors('q', 'a') && Corrector.areNeighbors('a', 'z'))
        assertFalse(Corrector.areNeighbors('q', 'z'))
        assertFalse(Corrector.areNeighbors('a', '1'))
    }

    @Test
    fun backspaceKeepsTheTraceInStep() {
        val trace = WordTrace()
        trace.letter("", center('c'))
        trace.letter("c", center('a'))
        trace.letter("ca", center('t'))
        assertEquals(3, trace.touchesFor("cat")?.size)
        // A backspace that leaves "ca" drops the last touch and keeps the first two.
        trace.backspace("ca")
        assertEquals(listOf(center('c'), center('a')), trace.touchesFor("ca"))
        assertFalse(trace.revisited)
        // A backspace that leaves more letters than touches drops the trace.
        trace.backspace("cab")
        assertTrue(trace.revisited)
        assertNull(trace.touchesFor("c"))
        // An empty word starts the trace over and clears revisited.
        trace.backspace("")
        assertFalse(trace.revisited)
    }

    @Test
    fun aLetterOutOfStepDropsTheTraceUntilANewWord() {
        val trace = WordTrace()
        trace.letter("", center('c'))
        // The word passed is "cx" but only one touch is held, so the trace stops matching.
        trace.letter("cx", center('t'))
        assertTrue(trace.revisited)
        assertNull(trace.touchesFor("cxt"))
        // Once the trace is out of step, further letters stay untracked.
        trace.letter("cxt", center('s'))
        assertNull(trace.touchesFor("cxts"))
        // A letter typed at the start of a new, empty word begins a fresh trace.
        trace.letter("", center('d'))
        assertFalse(trace.revisited)
        assertEquals(listOf(center('d')), trace.touchesFor("d"))
    }
}
