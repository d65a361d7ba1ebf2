package dev.localtype.keyboard

/**
 * Collects the touches (one per letter) of the word currently being typed.
 *
 * When the trace gets out of step with the typed prefix, it is dropped for that word
 * and marked as revisited rather than kept as partial geometry.
 */
class WordTrace {
    private val touches = ArrayList<Touch>()
    var revisited: Boolean = false
        private set

    /** Typing a letter just extended `prefixBefore` (pre-commit) with `touch`. */
    fun letter(prefixBefore: String, touch: Touch) {
        when {
            prefixBefore.isEmpty() -> {
                // Fresh word: start a new trace.
                touches.clear()
                revisited = false
            }
            // A mismatch means touches were missed, so the trace is dropped. This touch is still
            // appended afterwards, so touchesFor stays null until a fresh word starts.
            touches.size != prefixBefore.length -> revisit()
        }
        touches += touch
    }

    /** A backspace left `prefixAfter` as the current word prefix. */
    fun backspace(prefixAfter: String) {
        // The last touch is removed before comparing lengths. For example, "cat" with 3 touches
        // backspaced to "ca" leaves 2 touches, still in step.
        if (touches.isNotEmpty()) touches.removeAt(touches.lastIndex)
        when {
            prefixAfter.isEmpty() -> {
                // No word left in progress; any earlier word's trace is gone.
                touches.clear()
                // revisited is cleared only by an emptied prefix, a fresh word, or finish.
                revisited = false
            }
            touches.size != prefixAfter.length -> revisit()
        }
    }

    /** The current word ended. */
    fun finish() {
        touches.clear()
        revisited = false
    }

    /** Tracking is out of step with the typed word; drop the trace. */
    fun revisit() {
        touches.clear()
        revisited = true
    }

    /**
     * A copy of the trace for exactly `prefix`: only when there is one touch per letter
     * and at least one touch; otherwise null.
     */
    fun touchesFor(prefix: String): List<Touch>? =
        if (touches.size == prefix.length && touches.isNotEmpty()) touches.toList() else null
}
