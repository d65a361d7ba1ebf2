/*
 * A set of trimmed, lower-case words read from an asset. Lookups are exact, so a capitalised word
 * matches only if the caller lower-cases it first.
 */
package dev.localtype.keyboard

/** Known words, one per line in its asset: a typed word found here is never corrected. */
class Lexicon(private val words: Set<String>) {
    val size: Int get() = words.size

    operator fun contains(word: String): Boolean = word in words

    companion object {
        val EMPTY = Lexicon(emptySet())

        fun parse(lines: Sequence<String>): Lexicon =
            Lexicon(lines.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toHashSet())
    }
}
