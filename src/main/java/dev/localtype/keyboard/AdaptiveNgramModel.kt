/*
 * Keeps in-memory counts of single words and of word-to-word transitions, and ranks next-word
 * suggestions from them together with a dictionary's scores. Construction seeds transitions from
 * phrases and sentence openers, then replays pairs from a learning store. accept and
 * learnTypedWord add counts and can write them back to the store, while clearLearned empties both
 * the store and the counts and then reseeds. predict splits the text before the cursor into the
 * word being typed and the previous word (or sentence start), then merges candidates from all
 * sources. The maps are plain HashMaps with no locking; only dictionary is volatile.
 */
package dev.localtype.keyboard

/**
 * A tiny adaptive next-word model. It is intentionally simple and idiomatic:
 * seed phrases teach common English rhythms, while accepted suggestions become
 * local bigrams that improve future predictions on-device.
 */
class AdaptiveNgramModel(
    private val learningStore: LearningStore = NoOpLearningStore,
    seedPhrases: List<String> = DEFAULT_SEED_PHRASES,
    @Volatile var dictionary: WordDictionary = WordDictionary.EMPTY,
    private val starters: List<String> = DEFAULT_SENTENCE_STARTERS,
) {
    /**
     * entries supplies (previous, next, count) triples that are replayed at construction. record
     * is called once per persisted acceptance, and clear only from clearLearned.
     */
    interface LearningStore {
        fun entries(): List<Triple<String, String, Int>>
        fun record(previous: String, next: String)
        fun clear()
    }

    /**
     * Counts only words added through accept or replay; seed phrases and starters never touch it,
     * so knows() is true just for words learned from use.
     */
    private val unigrams = HashMap<String, Int>()
    /**
     * Maps a previous word to its following words and their counts, fed by seeds, starters, replay
     * and acceptance.
     */
    private val bigrams = HashMap<String, MutableMap<String, Int>>()

    /**
     * Seeds go in first and stored counts are added on top of them, so a replayed pair sums with
     * any seed count for the same pair.
     */
    init {
        seedPhrases.forEach(::learnPhrase)
        seedStarters()
        replayLearned()
    }

    /** Sentence-opening seeds so suggestions show before the first keystroke; earlier starters weigh more. */
    private fun seedStarters() {
        starters.forEachIndexed { index, word ->
            repeat((starters.size - index) / STARTER_STEP + STARTER_WEIGHT) {
                recordTransition(START, normalize(word), countWord = false)
            }
        }
    }

    /**
     * Suggestions for the word being typed. Candidates from the learned bigrams, the
     * dictionary completions and (with a prefix) the learned unigrams are merged and
     * ranked by their combined score.
     */
    fun predict(beforeCursor: String, limit: Int = 3): List<String> {
        // A limit of zero or less throws IllegalArgumentException.
        require(limit > 0)

        val prefix = normalize(activePrefix(beforeCursor))
        // Without a completed word, the sentence-start marker is used only at a sentence start;
        // otherwise previous stays null, giving no bigram candidates and no context bonus.
        val previous = lastCompletedWord(beforeCursor) ?: if (isSentenceStart(beforeCursor)) START else null
        // Reads the volatile field once, so a concurrent replacement cannot mix two dictionaries
        // within one call.
        val dictionary = this.dictionary
        val scores = HashMap<String, Int>()

        fun add(word: String) {
            if (word.length < MIN_WORD_LENGTH && word != "" && word != "") return
            if (prefix.isNotEmpty() && !word.startsWith(prefix)) return
            // The first source to offer a word wins, and later duplicates are skipped.
            if (word in scores) return
            val context = previous?.let { bigrams[it]?.get(word) ?: 0 } ?: 0
            // Context dominates: dictionary score 10, unigram count 2 and bigram count 3 give 10 +
            // 12 + 120 = 142.
            scores[word] = dictionary.score(word) +
                (unigrams[word] ?: 0) * UNIGRAM_WEIGHT +
                context * CONTEXT_WEIGHT
        }

        previous?.let { bigrams[it]?.keys?.forEach(::add) }
        dictionary.completions(prefix, DICTIONARY_POOL).forEach { add(it.first) }
        // With an empty prefix, learned unigrams are not scanned, so only bigram followers and
        // dictionary completions compete.
        if (prefix.isNotEmpty()) unigrams.keys.forEach(::add)

        // Ties in score are broken alphabetically, so the order is deterministic.
        return scores.entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .take(limit)
            .map { it.key }
    }

    fun accept(previousWord: String?, selectedWord: String, persist: Boolean = true) {
        // If the selection contains no WORD_REGEX match, nothing is learned or stored.
        val selected = normalizeWord(selectedWord) ?: return
        val previous = previousWord?.let(::normalizeWord)
        // A missing or unmatched previous word is recorded under the sentence-start marker, and
        // the selected word's unigram count also rises.
        recordTransition(previous ?: START, selected)
        if (persist) learningStore.record(previous ?: START, selected)
    }

    fun learnTypedWord(
        beforeSeparator: String,
        persist: Boolean,
        isKept: (String) -> Boolean = { false },
    ): Boolean {
        val word = normalizeWord(activePrefix(beforeSeparator)) ?: return false
        if (word.length < MIN_WORD_LENGTH && word != "" && word != "") return false
        // Only words the dictionary or the model knows, or that the caller keeps, are learned.
        if (!dictionary.contains(word) && !knows(word) && !isKept(word)) return false

        accept(lastCompletedWord(beforeSeparator), word, persist)
        return true
    }

    /**
     * Only seeds and starters are restored; nothing is replayed because the store has just been
     * cleared.
     */
    fun clearLearned(seedPhrases: List<String> = DEFAULT_SEED_PHRASES) {
        learningStore.clear()
        unigrams.clear()
        bigrams.clear()
        seedPhrases.forEach(::learnPhrase)
        seedStarters()
    }

    /**
     * Both words are normalized, so case and curly apostrophes do not affect the lookup.
     */
    fun pairCount(previous: String, word: String): Int =
        bigrams[normalize(previous)]?.get(normalize(word)) ?: 0

    /**
     * Expects an already normalized word, since all keys are lowercased with straight apostrophes.
     */
    fun knows(word: String): Boolean = word in unigrams

    fun isSentenceStart(beforeCursor: String): Boolean {
        val beforeWord = beforeCursor.dropLast(activePrefix(beforeCursor).length).trimEnd(*charArrayOf())
        return beforeWord.isEmpty() || beforeWord.last() in ""
    }

    fun activePrefix(beforeCursor: String): String = PREFIX_REGEX.find(beforeCursor)?.value.orEmpty()

    /**
     * Returns null unless the character just before the active prefix is a letter; otherwise
     * returns the last WORD_REGEX match in that text, normalized.
     */
    fun lastCompletedWord(beforeCursor: String): String? {
        val beforePrefix = beforeCursor.dropLast(activePrefix(beforeCursor).length).trimEnd(*charArrayOf())
        if (beforePrefix.isEmpty() || !beforePrefix.last().isLetter()) return null

        return WORD_REGEX.findAll(beforePrefix).lastOrNull()?.value?.let(::normalize)
    }

    private fun replayLearned() {
        learningStore.entries().forEach { (previous, next, count) ->
            repeat(count.coerceAtMost(MAX_REPLAY_COUNT)) {
                recordTransition(previous, next)
            }
        }
    }

    private fun learnPhrase(phrase: String) {
        // Every adjacent word pair is added SEED_WEIGHT times without counting unigrams; a
        // one-word phrase adds nothing.
        WORD_REGEX.findAll(phrase)
            .map { normalize(it.value) }
            .toList()
            .zipWithNext()
            .forEach { (previous, next) -> repeat(SEED_WEIGHT) { recordTransition(previous, next, countWord = false) } }
    }

    private fun recordTransition(previous: String?, next: String, countWord: Boolean = true) {
        if (countWord) {
            unigrams[next] = (unigrams[next] ?: 0) + 1
        }
        if (previous == null) return
        // getOrPut creates the inner map on first use; the new count is the old one plus one.
        bigrams.getOrPut(previous) { HashMap() }[next] = (bigrams[previous]?.get(next) ?: 0) + 1
    }

    /**
     * Turns a curly apostrophe into a straight one and lowercases, so typed, stored and seeded
     * forms share keys.
     */
    private fun normalize(word: String): String = word.replace('’', '\'').lowercase()

    private fun normalizeWord(word: String): String? = WORD_REGEX.find(word)?.value?.let(::normalize)

    /**
     * Default store that persists nothing, so learning lasts only for this instance.
     */
    private object NoOpLearningStore : LearningStore {
        override fun entries(): List<Triple<String, String, Int>> = emptyList()
        override fun record(previous: String, next: String) = Unit
        override fun clear() = Unit
    }

    companion object {
        // Sentence-start sentinel used as the previous word of an opener.
        const val START = ""
        private const val MIN_WORD_LENGTH = 2
        private const val SEED_WEIGHT = 2
        private const val MAX_REPLAY_COUNT = 12
        /**
         * Multipliers in predict: each unigram count is worth 6 dictionary points and each bigram
         * count 40.
         */
        private const val UNIGRAM_WEIGHT = 6
        private const val CONTEXT_WEIGHT = 40
        private const val STARTER_WEIGHT = 2
        private const val STARTER_STEP = 6
        // Wide pool so the learned/dictionary merge in predict() has enough candidates
        // from both sources to rank before the final take(limit).
        private const val DICTIONARY_POOL = 48
        private val PREFIX_REGEX = Regex("")
        private val WORD_REGEX = Regex("")

        /** Seeded sentence openers, earlier entries weighted higher. */
        val DEFAULT_SENTENCE_STARTERS: List<String> = listOf(
            "", "",
            "Thanks", "Yes", "", "The", "", "Sounds", "Just", "What", "Can", "", "Sorry", "Good", "How", "",
            "", "Are", "", "Let's",
        )

        /**
         * Compact commonly useful phrases. User-selected suggestions extend this model
         * locally.
         */
        val DEFAULT_SEED_PHRASES: List<String> = listOf(
            "thank you very much",
            "thank you so much",
            "",
            "how are you doing",
            "I will be there",
            "I am on my way",
            "see you soon",
            "see you later",
            "good morning",
            "good night",
            "sounds good to me",
            "please let me know",
            "can we talk later",
            "",
            "that makes sense",
            "have a great day",
            "looking forward to it",
            "I will check and get back to you",
            "this looks great",
            "I think so",
            "no problem",
            "on my way",
            "running late",
            "happy birthday",
            "talk to you later",
            "what time is it",
            "are you free",
            "love you",
            "miss you",
            "I'm sorry",
            "just wanted to",
            "as soon as possible",
        )
    }
}
