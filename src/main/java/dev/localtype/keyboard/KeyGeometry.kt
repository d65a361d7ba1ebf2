/*
 * Maps the QWERTY letters to key centres in key-width units, so that touches and letters can be
 * compared by distance. The corrector's tests use it to measure slips between keys.
 */
package dev.localtype.keyboard

import kotlin.math.sqrt

/** A point on the letter keys, in key-width units: x from the left edge, y one unit a row. */
data class Touch(val x: Float, val y: Float)

/**
 * Where the QWERTY letter keys sit, as [KeyboardLayout] lays them out: the top row from the
 * left edge, the second half a key in, the third after the 1.5-unit shift key.
 */
object KeyGeometry {
    private val ROWS = listOf("qwertyuiop" to 0f, "asdfghjkl" to 0.5f, "zxcvbnm" to 1.5f)

    /**
     * A centre is the row offset plus index plus 0.5 across, and row plus 0.5 down: "q" is (0.5,
     * 0.5), "a" is (1.0, 1.5) and "z" is (2.0, 2.5).
     */
    private val centers: Map<Char, Touch> = ROWS.withIndex().flatMap { (row, keys) ->
        keys.first.mapIndexed { index, ch -> ch to Touch(keys.second + index + 0.5f, row + 0.5f) }
    }.toMap()

    /** The centre of [ch]'s key, or null for a character with no letter key. */
    fun center(ch: Char): Touch? = centers[ch.lowercaseChar()]

    fun squaredDistance(touch: Touch, ch: Char): Float? = center(ch)?.let {
        (touch.x - it.x) * (touch.x - it.x) + (touch.y - it.y) * (touch.y - it.y)
    }

    /**
     * Null when either character has no letter key; otherwise, for example, "q" to "a" is √(0.5² +
     * 1²) = √1.25.
     */
    fun distance(a: Char, b: Char): Float? = center(a)?.let { squaredDistance(it, b) }?.let(::sqrt)
}
