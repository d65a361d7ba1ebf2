package dev.localtype.keyboard

import java.util.Locale

/**
 * Emoji suggestions keyed by the phrase typed right before the cursor.
 */
class EmojiSuggestions private constructor(
    private val byPhrase: Map<String, List<String>>,
) {
    /** A phrase we could suggest emoji after, plus how many characters of the
     *  text before the trailing spaces it covers. */
    data class Match(
        val options: List<String>,
        val replaceLength: Int,
        /** Spaces that followed the phrase when no word was being typed. */
        val trailing: String,
    )

    /**
     * Emoji options for the phrase before the cursor, at most [limit] of them.
     * Empty when nothing matches.
     */
    fun forContext(beforeCursor: String, prefix: String, limit: Int = 2): List<String> =
        match(beforeCursor, prefix, limit)?.options.orEmpty()

    /**
     * Finds the longest phrase (up to [MAX_PHRASE_WORDS] words, separated only by
     * spaces) ending right before the cursor that has emoji, trying shorter ones
     * after it. When [lookupAs] is given, the last word is looked up as that word
     * instead. The returned [Match.replaceLength] spans from the phrase's first
     * word to the end of its last word.
     */
    fun match(
        beforeCursor: String,
        prefix: String,
        limit: Int = 2,
        lookupAs: String? = null,
    ): Match? {
        val trailing = if (prefix.isEmpty())
            beforeCursor.takeLastWhile { it == ' ' } else ""
        val tokenSource = if (prefix.isEmpty() && trailing.isEmpty()) return null
        else beforeCursor.dropLast(trailing.length)
        val words = WORD.findAll(tokenSource.takeLast(TAIL_CHARS)).toList()
        if (words.isEmpty()) return null
        val tailStart = tokenSource.length - minOf(tokenSource.length, TAIL_CHARS)
        // The text must end right after a word.
        if (tailStart + words.last().range.last + 1 != tokenSource.length) return null
        // The phrase only grows backwards across gaps made of spaces.
        var first = words.lastIndex
        while (first > 0 && words.lastIndex - first + 1 < MAX_PHRASE_WORDS) {
            val gap = tokenSource.substring(
                tailStart + words[first - 1].range.last + 1,
                tailStart + words[first].range.first,
            )
            if (gap.isEmpty() || gap.any { it != ' ' }) break
            first--
        }
        // Longest phrase first.
        for (start in first..words.lastIndex) {
            val tail = words.subList(start, words.size).map(MatchResult::value).toMutableList()
            if (lookupAs != null) tail[tail.lastIndex] = lookupAs
            val phrase = tail.joinToString(" ") { normalize(it) }
            if (tail.size == 1 && phrase.length < MIN_WORD_LENGTH) continue
            byPhrase[phrase]?.let { emoji ->
                val replaceLength = tokenSource.length - (tailStart + words[start].range.first)
                return Match(emoji.take(limit), replaceLength, trailing)
            }
        }
        return null
    }

    /** Number of phrases that have emoji. */
    val size: Int get() = byPhrase.size

    companion object {
        private val WORD = Regex("")
        private const val TAIL_CHARS = 80

        // Most words a phrase can span.
        private const val MAX_PHRASE_WORDS = 3

        // A single-word phrase shorter than this is not looked up.
        private const val MIN_WORD_LENGTH = 2

        val EMPTY = EmojiSuggestions(emptyMap())

        private fun normalize(word: String): String =
            word.replace('\u2019', '\'').lowercase(Locale.ROOT).trim(*charArrayOf())

        /**
         * Parses emoji suggestion lines of the form `phrase<TAB>emoji...`. Blank
         * lines and lines starting with "#" are skipped, as are lines without a
         * phrase or without emoji; a later line for the same phrase replaces an
         * earlier one.
         */
        fun parse(lines: Sequence<String>): EmojiSuggestions {
            val byPhrase = lines
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .mapNotNull { line ->
                    val tab = line.indexOf('\t')
                    if (tab <= 0) return@mapNotNull null
                    val phrase = line.substring(0, tab).trim().split(Regex(""))
                        .joinToString(" ") { normalize(it) }
                    val emoji = line.substring(tab + 1).trim().split(*charArrayOf())
                        .filter { it.isNotBlank() }
                    if (emoji.isEmpty()) null else phrase to emoji
                }
                .toMap()
            return EmojiSuggestions(byPhrase)
        }
    }
}
