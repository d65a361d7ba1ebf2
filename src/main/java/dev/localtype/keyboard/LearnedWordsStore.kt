/*
 * Persists word-pair counts for AdaptiveNgramModel as integer preferences keyed by the previous
 * and next word joined with a tab. record increments a count, entries splits the keys back into
 * pairs, and clear empties the file.
 */
package dev.localtype.keyboard

import android.content.Context

/**
 * Keeps the learned (previous, next, count) entries in the app's storage, so that they come
 * back when the keyboard starts again. Clearing it tells listeners of [PREFS] with a null key.
 */
class LearnedWordsStore(context: Context) : AdaptiveNgramModel.LearningStore {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override fun entries(): List<Triple<String, String, Int>> = prefs.all.map { (key, count) ->
        Triple(key.substringBefore(SEPARATOR), key.substringAfter(SEPARATOR), count as Int)
    }

    override fun record(previous: String, next: String) {
        val key = previous + SEPARATOR + next
        // Read, then write: a pair seen for the first time goes from 0 to 1, and apply saves it
        // asynchronously.
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply()
    }

    override fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        const val PREFS = "learned_words"
        private const val SEPARATOR = '\t'
    }
}
