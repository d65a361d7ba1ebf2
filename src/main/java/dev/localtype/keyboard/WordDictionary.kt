package dev.localtype.keyboard

import kotlin.math.ln
import kotlin.math.roundToInt

/**
 * A read-only vocabulary: words with relative-frequency scores.
 *
 * Format: one entry per line, "<word><TAB><raw count>". Blank lines and lines starting
 * with "#" are skipped. Counts are normalized here to 0..100 against the largest count.
 */
class WordDictionary private constructor(
    private val sortedWords: Array<String>, // for prefix search + O(log n) exact lookup
    private val sortedScores: IntArray, // parallel to sortedWords
    private val byFrequency: List<String>, // same words, highest score first
) {
    val size: Int get() = sortedWords.size

    /** Relative-frequency score, 0..[MAX_SCORE]; 0 for unknown words. */
    fun score(word: String): Int {
        // Lookup is exact and case-sensitive, and parse stores words lowercased, so callers should
        // pass lowercase words.
        val idx = sortedWords.binarySearch(word)
        return if (idx >= 0) sortedScores[idx] else 0
    }

    operator fun contains(word: String): Boolean = sortedWords.binarySearch(word) >= 0

    /** Alphabetical word list. */
    fun allWords(): List<String> = sortedWords.asList()

    /** Words beginning with the given character, in alphabetical order. */
    fun wordsStartingWith(first: Char): Sequence<String> {
        val lower = first.toString()
        var idx = sortedWords.binarySearch(lower)
        // A miss returns -(insertion point) - 1. This recovers the first index not below the key,
        // where any matches for the prefix begin in one contiguous run.
        if (idx < 0) idx = -idx - 1
        return generateSequence {
            // idx is state captured outside the sequence, so each word is yielded once in total
            // across all iterations.
            if (idx < sortedWords.size && sortedWords[idx].startsWith(lower)) sortedWords[idx++] else null
        }
    }

    /**
     * Complete a partially-typed word, most frequent first. An empty prefix yields the
     * most frequent words overall.
     */
    fun completions(prefix: String, limit: Int): List<Pair<String, Int>> {
        // Returning early skips the prefix scan, which for an empty prefix would visit every word.
        if (prefix.isEmpty()) return byFrequency.take(limit).map { it to score(it) }
        var idx = sortedWords.binarySearch(prefix)
        if (idx < 0) idx = -idx - 1
        val out = mutableListOf<Pair<String, Int>>()
        while (idx < sortedWords.size && sortedWords[idx].startsWith(prefix)) {
            out.add(sortedWords[idx] to sortedScores[idx])
            idx++
        }
        // The sort is stable, so words with equal scores keep their alphabetical order.
        return out.sortedByDescending { it.second }.take(limit)
    }

    companion object {
        const val MAX_SCORE = 100

        /** An empty dictionary, also returned by [parse] when no line is usable. */
        val EMPTY = WordDictionary(emptyArray(), IntArray(0), emptyList())

        fun parse(lines: Sequence<String>): WordDictionary {
            val counted = lines
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .mapNotNull { line ->
                    val tab = line.indexOf('\t')
                    // -1 means the line has no tab and 0 means the word is empty. Both lines are
                    // dropped.
                    if (tab <= 0) null
                    else {
                        val count = line.substring(tab + 1).trim().toLongOrNull() ?: return@mapNotNull null
                        // Words are lowercased before distinctBy, so "The" and "the" merge and the
                        // first line's count wins.
                        line.substring(0, tab).lowercase() to count
                    }
                }
                .distinctBy { it.first }
                .toList()
            if (counted.isEmpty()) return EMPTY

            val maxCount = counted.maxOf { it.second }.toDouble()
            // Example: with maxCount 999, a count of 9 gives ln 10 / ln 1000 × 100 ≈ 33. The
            // largest count maps to 100 and a count of 0 maps to 0.
            val norm = counted.map { (word, count) ->
                // log-scaled so a handful of enormous counts don't flatten
                // every other word to ~0 against their max.
                word to (ln(count.toDouble() + 1) / ln(maxCount + 1) * MAX_SCORE).roundToInt()
            }

            // This must be String natural order, the same order binarySearch relies on.
            val alphabetical = norm.sortedBy { it.first }
            val words = alphabetical.map { it.first }.toTypedArray()
            val scores = alphabetical.map { it.second }.toIntArray()
            val frequent = norm.sortedByDescending { it.second }.map { it.first }
            return WordDictionary(words, scores, frequent)
        }
    }
}
