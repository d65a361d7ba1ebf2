package dev.localtype.keyboard

import java.util.Locale

/**
 * Replaces a word the writer just finished when it looks like a misspelling:
 * wrong-key slips, dropped or extra letters and transpositions. Candidates
 * come from the word list and the known-word lexicon. Words capitalised
 * beyond their first letter are left alone.
 *
 * The silent fix fires only when the top candidate is close in raw spatial
 * cost, a full valid word, clearly ahead of the runner-up, and close in
 * length to the typed word. Anything less certain is offered passively.
 */
class Corrector(
    private val dictionary: () -> WordDictionary,
    /** The writer's own accepted words. */
    private val isKnown: (String) -> Boolean = { false },
    /** Known words: a typed word found here is never corrected. */
    private val lexicon: () -> Lexicon = { Lexicon.EMPTY },
    /** How often this writer chose `candidate` right after `previous`. */
    private val contextCount: (previous: String, candidate: String) -> Int = { _, _ -> 0 },
) {

    // Dictionary, lexicon and groups are published as one object so a reader never mixes them.
    @Volatile
    private var index: Triple<WordDictionary, Lexicon, Map<Int, List<Target>>>? = null

    private var memoDictionary: WordDictionary? = null

    /** Recent answers, least recently used dropped beyond 64 entries. */
    private val memo = object : LinkedHashMap<MemoKey, Correction?>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<MemoKey, Correction?>?): Boolean =
            size > 64
    }

    /** A correction: the replacement word, and whether it is safe to apply
     *  silently. When it is not, it is still offered passively in the slot. */
    data class Correction(val word: String, val automatic: Boolean)

    fun correct(typed: String, touches: List<Touch?>? = null,
                previous: String? = null, sentenceStart: Boolean = false): String? {
        val proposal = propose(typed, touches, previous, sentenceStart)
        return proposal?.word?.takeIf { proposal.automatic }
    }

    /** The fix to offer passively. */
    fun suggest(typed: String, touches: List<Touch?>? = null,
                previous: String? = null, sentenceStart: Boolean = false): String? =
        propose(typed, touches, previous, sentenceStart)?.word

    fun propose(typed: String, touches: List<Touch?>? = null,
                previous: String? = null, sentenceStart: Boolean = false): Correction? {
        val dict = dictionary()
        // Touches count only with exactly one per typed character; otherwise key centres are used,
        // and the memo key matches.
        val safeTouches = touches?.takeIf { it.size == typed.length }
        val key = MemoKey(typed, safeTouches, previous, sentenceStart)
        synchronized(memo) {
            // Cached answers belong to one dictionary instance, compared by identity. Other inputs
            // changing needs forgetRecentAnswers.
            if (memoDictionary !== dict) {
                memo.clear()
                memoDictionary = dict
            }
            // containsKey rather than a null check, because null is a cached answer meaning no
            // correction.
            if (memo.containsKey(key)) return memo[key]
        }
        val context = previous?.lowercase(Locale.ROOT)
        val result = computeProposal(typed, safeTouches, context, sentenceStart)
        // An answer from a dictionary that was replaced meanwhile is not kept.
        synchronized(memo) { if (memoDictionary === dict) memo[key] = result }
        return result
    }

    fun forgetRecentAnswers() { synchronized(memo) { memo.clear() } }

    /** Builds the candidate index ahead of the first lookup. */
    fun prepare(words: WordDictionary, known: Lexicon) {
        targetsByLength(words, known)
    }

    /** Non-weak dictionary words grouped by length, strongest first; rebuilt
     *  when the word list or the lexicon changes. */
    private fun targetsByLength(
        words: WordDictionary,
        known: Lexicon,
    ): Map<Int, List<Target>> {
        // Identity comparison: a new dictionary or lexicon instance rebuilds the index even if its
        // content is equal.
        index?.takeIf { it.first === words && it.second === known }?.let {
            return it.third
        }
        // The descending sort is required: rank stops scanning a length group at the first
        // candidate it cannot afford.
        val ordered = words.allWords()
            .filterNot { isWeak(it, words, known) }
            .sortedByDescending(words::score)
            .map { Target(it, words.score(it).toFloat()) }
        val built = ordered.groupBy { it.word.length }
        index = Triple(words, known, built)
        return built
    }

    /** The shared computation behind both outcomes. */
    private fun computeProposal(typed: String, touches: List<Touch?>?,
                                previous: String?, sentenceStart: Boolean): Correction? {
        // A typographic apostrophe is treated as a straight one so contractions match the word
        // list.
        val word = typed.replace('\u2019', '\'').lowercase(Locale.ROOT)
        if (word.length < 2 || word.any { !it.isLetter() && it != '\'' }) return null
        // Leave deliberately capitalised words alone (names, places, acronyms),
        // except the opening letter of a sentence, which is just English.
        if (typed.drop(1).any { it.isUpperCase() }) return null
        val dict = dictionary()
        val lex = lexicon()
        if (isKnown(word) || word in lex) return null
        val weak = word in dict && isWeak(word, dict, lex)
        if (word in dict && !weak) return null

        // A capital at a sentence start is ordinary; elsewhere it may mark a name, so only one
        // edit is allowed.
        val capitalized = typed.first().isUpperCase() && !sentenceStart
        // A capitalised or weak typed word only gets a one-edit budget, and a
        // weak word also needs a clearly stronger candidate below.
        val activeBudget = if (capitalized || weak) ONE_EDIT_COST else autoBudget(word.length)
        // Suggestions may cost a little more than silent fixes.
        val margin = if (capitalized || weak) ONE_EDIT_COST else activeBudget + SUGGEST_EXTRA_COST
        val contextFor = { candidate: String ->
            previous?.let { Math.min(contextCount(it, candidate) * CONTEXT_WEIGHT, CONTEXT_CAP).toFloat() }
                ?: 0f
        }
        // The largest context bonus any candidate could get, so pruning never drops a candidate
        // that context would lift.
        val ranked = rank(word, touches, margin, dict, lex, contextFor,
            previous?.let { CONTEXT_CAP.toFloat() } ?: 0f)
        if (ranked.isEmpty()) return null
        val top = ranked.first()
        if (top.score < SUGGEST_MIN_SCORE) return null
        val second = ranked.getOrNull(1)
        val secondScore = second?.score ?: Float.NEGATIVE_INFINITY
        // A weak typed word scoring 30 is only replaced silently by a candidate of base score 50
        // or more.
        val passesWeakBudget = !weak || baseScore(top.word, dict, lex) - dict.score(word) >= WEAK_MARGIN
        // Limits how much shorter the candidate may be, apostrophes not counted. For example,
        // "helllo" to "hello" is 1 and allowed.
        val attainableLength = word.length - top.word.count { it != '\'' } <= (if (word.length >= 8) 2 else 1)
        val automatic = top.cost <= activeBudget
            && top.score >= AUTO_MIN_SCORE
            && top.score - secondScore >= AUTO_MARGIN
            && passesWeakBudget
            && attainableLength
        // A weak typed word is a real dictionary entry, so it is either fixed silently or left
        // with no suggestion.
        if (weak && !automatic) return null
        return Correction(top.word, automatic)
    }

    /**
     * Scores dictionary candidates of nearby length, then known words one
     * edit away that the dictionary lacks, and keeps the two best.
     */
    private fun rank(word: String, touches: List<Touch?>?, margin: Float,
                     words: WordDictionary, known: Lexicon,
                     contextFor: (String) -> Float,
                     contextBound: Float): List<Scored> {
        val top = ArrayList<Scored>(3)
        val length = word.length
        val substitution = FloatArray(length)
        for (position in 0 until length) {
            val typed = word[position]
            val touch = touches?.getOrNull(position)
            // Starting from the extra-key price lets the bound also cover dropping the letter
            // rather than replacing it.
            var best = extraKey(word, position)
            for (intended in 'a'..'z') {
                if (intended != typed) best = Math.min(best, substitution(typed, touch, intended))
            }
            substitution[position] = best
        }
        // Every inserted or deleted letter costs at least MIN_INSERT_OR_DELETE.
        val radius = (margin / MIN_INSERT_OR_DELETE).toInt().coerceAtMost(3)
        val byLength = targetsByLength(words, known)
        for (target in (word.length - radius)..(word.length + radius)) {
            for (candidate in byLength[target].orEmpty()) {
                val limit = affordable(top, margin, contextBound, candidate.base)
                // Candidates within a length are sorted by falling base score and the finalists
                // only improve, so the limit only shrinks from here on; once it is negative, no
                // later candidate of this length can place.
                if (limit < 0f) break
                if (candidate.word == word || !couldStartAs(word, candidate.word)) continue
                // Each typed letter the candidate lacks must be deleted or substituted, so summing
                // those cheapest prices never overestimates; candidates whose bound already
                // exceeds the limit skip the full grid.
                if (lowerBound(word, substitution, candidate.letters) > limit) continue
                offer(top, word, touches, contextFor, candidate.word,
                    base = candidate.base, limit = limit)
            }
        }
        // Known words missing from the dictionary are only reached one edit away.
        if (known.size > 0) {
            for (variant in oneEditNeighbors(word)) {
                if (!known.contains(variant) || variant in words) continue
                // Known-only words get RARE_WORD_BASE and at most one edit's cost.
                val limit = Math.min(affordable(top, margin, contextBound, RARE_WORD_BASE), ONE_EDIT_COST)
                if (limit >= 0f) offer(top, word, touches, contextFor, variant, RARE_WORD_BASE, limit)
            }
        }
        return top
    }

    /** Cheapest possible cost: every typed letter the candidate lacks needs an edit. */
    private fun lowerBound(word: String, substitution: FloatArray, targetMask: Int): Float {
        var minimum = 0f
        for (index in word.indices) {
            val ch = word[index]
            // Apostrophes have no bit in the mask and are skipped.
            if (ch in 'a'..'z' && targetMask and (1 shl (ch - 'a')) == 0) {
                minimum += substitution[index]
            }
        }
        return minimum
    }

    private fun offer(top: ArrayList<Scored>, word: String, touches: List<Touch?>?,
                      contextFor: (String) -> Float, candidate: String,
                      base: Float, limit: Float) {
        if (top.any { it.word == candidate }) return
        val cost = typingCost(word, candidate, touches, limit)
        if (cost > limit) return
        val scored = Scored(candidate, cost,
            base + contextFor(candidate) - COST_WEIGHT * cost)
        top += scored
        // Ties are broken by word so the order never depends on scan order.
        top.sortWith(compareByDescending<Scored> { it.score }.thenBy { it.word })
        // Only the winner and runner-up are needed, the latter for AUTO_MARGIN.
        if (top.size > 2) top.removeAt(top.lastIndex)
    }

    /** Current finalists define the best score this candidate must clear to
     *  matter even as the second place, not just the eventual winner. */
    private fun affordable(top: ArrayList<Scored>, margin: Float,
                           contextBound: Float, base: Float): Float {
        // Until two finalists exist, a candidate only has to reach SUGGEST_MIN_SCORE.
        val finalistFloor = if (top.size >= 2) top[1].score else SUGGEST_MIN_SCORE
        // From base + context - 28 * cost >= floor. For example, base 100, no context and floor
        // -15 give (100 + 15) / 28, about 4.1, which is then capped by margin.
        return Math.min(margin, (base + contextBound - finalistFloor) / COST_WEIGHT)
    }

    /** Statistically weak and absent from the known words. */
    private fun isWeak(word: String, words: WordDictionary, known: Lexicon): Boolean =
        known.size > 0 && word !in known && words.score(word) < WEAK_SCORE

    private fun baseScore(candidate: String, words: WordDictionary, known: Lexicon): Float {
        val stored = words.score(candidate)
        return when {
            stored > 0 -> stored.toFloat()
            candidate in known -> RARE_WORD_BASE
            else -> 0f
        }
    }

    /**
     * Cheap first-letter filter: the candidate starts with the typed key or a
     * neighbour of it, or one of the first two letters of either word matches
     * the other's first letter.
     */
    private fun couldStartAs(word: String, candidate: String): Boolean {
        val first = word[0]
        val target = candidate[0]
        return first == target
            || areNeighbors(first, target)
            || (word.length > 1 && word[1] == target)
            || (candidate.length > 1 && candidate[1] == first)
    }

    // ---- One-edit neighbours, checked against the known lexicon. ----------

    /** Apostrophe insertions, then per position a deletion, substitutions and
     *  a swap with the next letter, then letter insertions. */
    private fun oneEditNeighbors(word: String): Sequence<String> = sequence {
        // The apostrophe goes between letters only, never first or last.
        for (index in 1 until word.length) {
            yield(word.substring(0, index) + "'" + word.substring(index))
        }
        val letters = "abcdefghijklmnopqrstuvwxyz"
        for (index in word.indices) {
            yield(word.removeRange(index, index + 1))
            for (letter in letters) {
                if (letter != word[index]) {
                    yield(word.substring(0, index) + letter + word.substring(index + 1))
                }
            }
            if (index < word.lastIndex) {
                val swapped = word.toCharArray()
                swapped[index] = word[index + 1]
                swapped[index + 1] = word[index]
                yield(String(swapped))
            }
        }
        for (index in 0..word.length) {
            for (letter in letters) yield(word.substring(0, index) + letter + word.substring(index))
        }
    }

    private data class MemoKey(
        val typed: String,
        val touches: List<Touch?>?,
        val previous: String?,
        val sentenceStart: Boolean,
    )

    private data class Scored(val word: String, val cost: Float, val score: Float)

    /** A dictionary candidate with its base score and a bitmask of its letters a-z. */
    private class Target(val word: String, val base: Float) {
        val letters: Int = word.fold(0) { mask, ch ->
            if (ch in 'a'..'z') mask or (1 shl (ch - 'a')) else mask
        }
    }

    companion object {
        /** Score points lost per unit of typing cost. */
        private const val COST_WEIGHT = 28f
        /** Lead over the runner-up needed for a silent fix. */
        private const val AUTO_MARGIN = 6f
        private const val AUTO_MIN_SCORE = 0f
        private const val SUGGEST_MIN_SCORE = -15f
        /** Dictionary score below which a word outside the lexicon counts as weak. */
        private const val WEAK_SCORE = 50
        /** How much stronger than a weak typed word a silent fix must be. */
        private const val WEAK_MARGIN = 20f

        /** Base score of a known word the dictionary lacks. */
        private const val RARE_WORD_BASE = 36f

        private const val SUBSTITUTE_BASE = 0.30f
        private const val SUBSTITUTE_PER_SQUARED_KEY = 0.40f
        private const val SUBSTITUTE_MAX = 1.50f
        private const val SWAP = 0.60f
        private const val EXTRA_REPEAT = 0.50f
        private const val EXTRA_NEIGHBOR = 0.70f
        private const val EXTRA_KEY = 1.00f
        private const val ONE_EDIT_COST = 1.00f
        private const val MIN_INSERT_OR_DELETE = 0.50f
        /**
         * A suggestion may cost one swap more than a silent fix.
         */
        private const val SUGGEST_EXTRA_COST = SWAP
        private const val NEIGHBOR_DISTANCE = 1.5f

        // Context bonus: +4 per prior use after the same word, capped at +16.
        private const val CONTEXT_WEIGHT = 4
        private const val CONTEXT_CAP = 16

        /**
         * One scratch grid per thread, so concurrent cost calls never share cells.
         */
        private val buffers = ThreadLocal<Array<FloatArray>>()

        /** Pairs of letter keys no more than NEIGHBOR_DISTANCE apart. */
        private val NEIGHBORS: Array<BooleanArray> = Array(26) { i ->
            BooleanArray(26) { j ->
                (KeyGeometry.distance((i + 'a'.code).toChar(), (j + 'a'.code).toChar()) ?: Float.MAX_VALUE) <= NEIGHBOR_DISTANCE
            }
        }

        fun areNeighbors(a: Char, b: Char): Boolean {
            if (a !in 'a'..'z' || b !in 'a'..'z') return false
            return NEIGHBORS[a - 'a'][b - 'a']
        }

        /** Longer words tolerate a larger budget. */
        fun autoBudget(length: Int): Float = when {
            length <= 3 -> 1.2f
            length <= 7 -> 2.4f
            else -> 3.4f
        }

        fun editDistance(a: String, b: String, limit: Int): Int {
            // A length gap alone above limit already rules the pair out.
            if (kotlin.math.abs(a.length - b.length) > limit) return limit + 1
            val d = Array(a.length + 1) { IntArray(b.length + 1) }
            for (i in 0..a.length) d[i][0] = i
            for (j in 0..b.length) d[0][j] = j
            for (i in 1..a.length) {
                var rowMin = Int.MAX_VALUE
                for (j in 1..b.length) {
                    val subst = if (a[i - 1] == b[j - 1]) 0 else 1
                    val cell = minOf(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + subst)
                    d[i][j] = if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1])
                        minOf(cell, d[i - 2][j - 2] + 1) else cell
                    if (d[i][j] < rowMin) rowMin = d[i][j]
                }
                // Stops once a whole row is over limit, returning limit + 1.
                if (rowMin > limit) return limit + 1
            }
            return d[a.length][b.length]
        }

        /**
         * Total cost of producing `typed` while intending `candidate`, or
         * Float.MAX_VALUE once every cell of a row exceeds `limit`. Without a
         * touch, substitutions are priced from the typed key's centre.
         */
        fun typingCost(typed: String, candidate: String, touches: List<Touch?>? = null,
                       limit: Float = Float.MAX_VALUE): Float {
            val rows = typed.length
            val columns = candidate.length
            // Each length difference needs at least one insert or delete. For example, 5 typed
            // letters against 8 cost at least 1.5, over a limit of 1.0; a missed apostrophe costs
            // only MISSED_APOSTROPHE.
            val gapCost = if (columns > rows && '\'' in candidate) MISSED_APOSTROPHE else MIN_INSERT_OR_DELETE
            if (kotlin.math.abs(rows - columns) * gapCost > limit) return Float.MAX_VALUE
            // The grid is reused per thread and may hold stale values; every cell read below is
            // written first in this call.
            val d = buffer(rows + 1, columns + 1)
            d[0][0] = 0f
            for (j in 1..columns) d[0][j] = d[0][j - 1] + missedKey(candidate, j - 1)
            for (i in 1..rows) {
                d[i][0] = d[i - 1][0] + extraKey(typed, i - 1)
                var rowMin = d[i][0]
                for (j in 1..columns) {
                    var cell = minOf(
                        d[i - 1][j] + extraKey(typed, i - 1),
                        d[i][j - 1] + missedKey(candidate, j - 1),
                        d[i - 1][j - 1] + substitution(typed[i - 1], touches?.getOrNull(i - 1), candidate[j - 1]),
                    )
                    // Swapping two equal letters would change nothing, so it is not priced as a
                    // swap.
                    if (i > 1 && j > 1 && typed[i - 1] == candidate[j - 2]
                        && typed[i - 2] == candidate[j - 1] && typed[i - 1] != typed[i - 2]
                    ) {
                        cell = minOf(cell, d[i - 2][j - 2] + SWAP)
                    }
                    d[i][j] = cell
                    if (cell < rowMin) rowMin = cell
                }
                // Once every cell of a row is over limit, this returns MAX_VALUE, which callers
                // treat as over budget.
                if (rowMin > limit) return Float.MAX_VALUE
            }
            return d[rows][columns]
        }

        private fun buffer(rows: Int, columns: Int): Array<FloatArray> {
            val cached = buffers.get()
            // The cached grid is kept while it is large enough; otherwise a grid of at least 24 by
            // 24 replaces it.
            if (cached != null && cached.size >= rows && cached[0].size >= columns) return cached
            val width = Math.max(columns, 24)
            val created = Array(Math.max(rows, 24)) { FloatArray(width) }
            buffers.set(created)
            return created
        }

        /**
         * A missed apostrophe is almost free, so "dont" costs 0.10 against "don't"; the second
         * letter of a double costs 0.60.
         */
        private fun missedKey(candidate: String, index: Int): Float = when {
            candidate[index] == '\'' -> MISSED_APOSTROPHE
            index > 0 && candidate[index - 1] == candidate[index] -> MISSED_DOUBLE
            else -> MISSED_KEY
        }

        private val MISSED_APOSTROPHE = 0.10f
        private val MISSED_KEY = 1.00f

        private val MISSED_DOUBLE = 0.60f

        /**
         * An extra key is cheapest as a repeat (0.50), then next to a neighbouring key (0.70),
         * otherwise 1.00.
         */
        private fun extraKey(typed: String, index: Int): Float = when {
            index > 0 && typed[index - 1] == typed[index] -> EXTRA_REPEAT
            index > 0 && areNeighbors(typed[index], typed[index - 1])
                || index < typed.lastIndex && areNeighbors(typed[index], typed[index + 1]) -> EXTRA_NEIGHBOR
            else -> EXTRA_KEY
        }

        private fun substitution(typed: Char, touch: Touch?, intended: Char): Float {
            if (typed == intended) return 0f
            // Without a touch or known geometry for the typed key, a substitution costs a flat
            // 1.00.
            val center = touch ?: KeyGeometry.center(typed) ?: return MISSED_KEY
            val squared = KeyGeometry.squaredDistance(center, intended) ?: return MISSED_KEY
            // For example, squared distance 1 costs 0.70; 3 or more reaches the 1.50 cap.
            return Math.min(SUBSTITUTE_BASE + squared * SUBSTITUTE_PER_SQUARED_KEY, SUBSTITUTE_MAX)
        }
    }
}
