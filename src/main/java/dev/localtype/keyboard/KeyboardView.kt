/*
 * Draws a key grid from a KeyboardLayout, turns touches into KeyAction events for a Listener, and
 * exposes each key as a virtual accessibility node. computeKeyBounds fills bounds with one cell
 * per key, indexed in parallel with layout.rows, and drawing, keyAt hit-testing, popup anchoring
 * and accessibility ids all read that grid. A touch creates a Pointer, and onPress starts either
 * backspace repeat or a long-press timer on the main-thread handler. releasePointer emits the
 * key's action on lift unless a long press or backspace already acted. A long press on a key with
 * several alternates opens an AlternatesPopup, which the held finger steers until lift.
 */
package dev.localtype.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.PopupWindow
import androidx.core.graphics.PathParser
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.customview.widget.ExploreByTouchHelper
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The keyboard surface: pointer handling, rendering, and the long-press
 * alternates popup. Changing [layout] drops every active pointer and
 * recomputes the key cells.
 */
class KeyboardView(context: Context) : View(context) {

    /**
     * ON and LOCKED both uppercase previews and accent the shift key; only the shift icon and
     * spoken labels tell them apart.
     */
    enum class ShiftState { OFF, ON, LOCKED }

    interface Listener {
        /**
         * Receives every emitted action: taps, each backspace repeat, single alternates and popup
         * selections as Text, and accessibility clicks.
         */
        fun onKey(action: KeyAction)

        /**
         * A committed text-key tap with its position relative to the key centre:
         * dx in key-width units (left→right), dy as a fraction of the key height
         * (top→bottom).
         */
        fun onKeyTouch(key: Key, dx: Float, dy: Float) {}

        /**
         * Long-press on the space bar. Fires while the finger is still held;
         * the touch's eventual lift emits nothing.
         */
        fun onLongPressSpace()
    }

    var listener: Listener? = null

    /**
     * The initial value bypasses the setter, which matters because accessibility is initialized
     * further down and is not yet set at this point.
     */
    var layout: KeyboardLayout = KeyboardLayout(emptyList())
        set(value) {
            field = value
            // Pointers hold Key instances from the old layout, so they are dropped, with nothing
            // emitted, before anything reads the new rows.
            cancelAllPointers()
            // Height depends on rowHeights, so a new measure pass is needed.
            requestLayout()
            // Recomputes at the current width so the next draw or hit-test matches the new rows;
            // onSizeChanged recomputes again if the size changes.
            computeKeyBounds()
            invalidate()
            // Virtual-view ids are positions in flatKeys, which now refers to different keys.
            accessibility.invalidateRoot()
        }

    var shiftState: ShiftState = ShiftState.OFF
        set(value) {
            // Skipping equal values avoids redundant redraws and accessibility refreshes.
            if (field == value) return
            field = value
            invalidate()
            // Spoken labels depend on shift state, so the accessibility tree is rebuilt.
            accessibility.invalidateRoot()
        }

    /** Return-key label: ↵, or an action label such as Go or Send; labels
     *  with a matching icon are drawn as that icon. */
    var enterLabel: String = "↵"
        set(value) {
            if (field == value) return
            field = value
            invalidate()
            accessibility.invalidateRoot()
        }

    private val density = resources.displayMetrics.density
    /**
     * Text sizes use scaledDensity so labels follow the user's font scale, while geometry uses
     * density.
     */
    private val scaled = resources.displayMetrics.scaledDensity

    private val keyColor = context.getColor(R.color.kb_key)
    private val keyPressedColor = context.getColor(R.color.kb_key_pressed)
    private val modifierColor = context.getColor(R.color.kb_modifier)
    private val modifierPressedColor = context.getColor(R.color.kb_modifier_pressed)
    private val accentColor = context.getColor(R.color.kb_accent)
    private val accentPressedColor = context.getColor(R.color.kb_accent_pressed)
    private val onKeyColor = context.getColor(R.color.kb_on_key)
    private val onAccentColor = context.getColor(R.color.kb_on_accent)
    private val hintColor = context.getColor(R.color.kb_hint)

    /**
     * Shared by key backgrounds, icons and the popup; each user sets the colour before drawing.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    /**
     * Right-aligned, so the x passed to drawText is the hint's right edge.
     */
    private val hintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.RIGHT
        textSize = 11f * scaled
        color = hintColor
    }

    /**
     * Height of a row whose rowHeights weight is 1; other weights scale it.
     */
    private val rowHeight = 54f * density
    private val gapX = 3f * density
    private val gapY = 5f * density
    private val radius = 9f * density
    private val sidePadding = 3f * density

    /** Key cell bounds, recomputed on size/layout change. */
    private var bounds: List<List<RectF>> = emptyList()

    private var longPressRunnable: Runnable? = null
    private var repeatRunnable: Runnable? = null
    /**
     * Main-looper handler for the long-press and repeat timers, so callbacks run on the UI thread
     * alongside touch events.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * One tracked finger: the key it currently presses, its last position (read by reportTouch on
     * lift), whether a long press has fired, and the popup it steers.
     */
    private data class Pointer(
        var key: Key,
        var x: Float,
        var y: Float,
        var longPressed: Boolean = false,
        var popup: AlternatesPopup? = null,
    )
    /**
     * Keyed by MotionEvent pointer id; holds at most one entry, since each new finger releases all
     * others first and only down events add entries.
     */
    private val pointers = HashMap<Int, Pointer>()

    private val accessibility = KeyAccessibilityHelper()

    init {
        ViewCompat.setAccessibilityDelegate(this, accessibility)
        isHapticFeedbackEnabled = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height is fully determined by the layout + density.
        val height = (layout.rowHeights.sum() * rowHeight + gapY).toInt()
        // Width is whatever the parent offers; height is the sum of rowHeights times 54dp plus one
        // gapY, e.g. four rows of weight 1 give 4 × 54 + 5 = 221dp, the extra gap split between
        // top and bottom margins.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        computeKeyBounds()
    }

    private fun computeKeyBounds() {
        // Before the first layout pass width is 0; onSizeChanged calls back once the view has a
        // size.
        if (width == 0) return
        val available = width - 2f * sidePadding
        // Starting half a gap down, plus drawKey's half-gap inset, gives the top row the same
        // spacing above it as between rows.
        var yOrigin = gapY / 2f
        // Each row gets its own unit, available / max(ROW_UNITS, row width sum): a narrower row
        // keeps the full-row unit and is centred, a wider one shrinks to span available exactly,
        // e.g. 1000px and a 12.5-unit row exceeding ROW_UNITS give 80px per unit.
        bounds = layout.rows.mapIndexed { index, row ->
            val unit = available / max(KeyboardLayout.ROW_UNITS, row.sumOf { it.width.toDouble() }.toFloat())
            val totalWidth = row.sumOf { it.width.toDouble() }.toFloat() * unit
            var x = sidePadding + (available - totalWidth) / 2f // centered
            // Rows without a rowHeights entry default to weight 1.
            val h = rowHeight * (layout.rowHeights.getOrNull(index) ?: 1f)
            // Spacers get cells too, keeping each inner list index-aligned with its row in
            // layout.rows, which keyAt, onDraw and flatKeys rely on.
            row.map { key ->
                RectF(x, yOrigin, x + key.width * unit, yOrigin + h).also {
                    x += key.width * unit
                }
            }.also { yOrigin += h }
        }
    }

    private val keyRect = RectF()

    override fun onDraw(canvas: Canvas) {
        // Cells are looked up by position, so keys whose row has no cells yet are skipped rather
        // than drawn.
        layout.rows.forEachIndexed { rowIndex, row ->
            row.forEachIndexed { index, key ->
                if (isSpacer(key)) return@forEachIndexed
                val rect = bounds.getOrNull(rowIndex)?.getOrNull(index) ?: return@forEachIndexed
                // Pressed means a tracked pointer holds this exact instance; identity keeps
                // repeated equal keys from lighting up together.
                val pressed = pointers.values.any { it.key === key }
                drawKey(canvas, key, rect, pressed)
            }
        }
    }

    private fun drawKey(canvas: Canvas, key: Key, cell: RectF, pressed: Boolean) {
        // Cells tile with no holes for hit-testing, while the half-gap inset on every side leaves
        // a full gapX/gapY between drawn keys.
        keyRect.set(
            cell.left + gapX / 2f,
            cell.top + gapY / 2f,
            cell.right - gapX / 2f,
            cell.bottom - gapY / 2f,
        )
        /* The shift key takes the accent colours while shift is on or locked. */
        val onShiftKey = key.action == KeyAction.Shift && shiftState != ShiftState.OFF
        fill.color = when {
            key.style == KeyStyle.ACCENT || onShiftKey ->
                if (pressed) accentPressedColor else accentColor
            key.style == KeyStyle.MODIFIER ->
                if (pressed) modifierPressedColor else modifierColor
            else -> if (pressed) keyPressedColor else keyColor
        }
        canvas.drawRoundRect(keyRect, radius, radius, fill)

        // Labels and icons on accent keys, including shift while active, use the on-accent colour.
        labelPaint.color =
            if (key.style == KeyStyle.ACCENT || onShiftKey) onAccentColor else onKeyColor
        // Icon keys return early, so they never get a text label or long-press hint.
        iconFor(key)?.let { icon ->
            drawIcon(canvas, icon, keyRect, labelPaint.color)
            return
        }
        val text = displayLabel(key)
        // First match wins: any label over three characters gets 14sp even on accent keys, while
        // single letters or digits on modifier keys fall through to 16sp.
        labelPaint.textSize = scaled * when {
            text.length > 3 -> 14f
            // Single non-letter glyphs on non-text keys are drawn large.
            text.length == 1 && !text[0].isLetterOrDigit() && key.action !is KeyAction.Text -> 24f
            key.style == KeyStyle.MODIFIER || key.style == KeyStyle.ACCENT -> 16f
            else -> 22f
        }
        // ascent is negative, so this centres the ascent-to-descent box on the key's vertical
        // centre.
        val baseline = keyRect.centerY() - (labelPaint.descent() + labelPaint.ascent()) / 2f
        canvas.drawText(text, keyRect.centerX(), baseline, labelPaint)

        /* Long-press hint, trailing top: shown when the hint is a digit or the
         * key's own label is not a letter or digit. */
        getLongPress(key)?.let { hint ->
            if (hint[0].isDigit() || !key.label[0].isLetterOrDigit()) {
                // Placed 5dp in from the right edge and 13dp below the top, right-aligned by
                // hintPaint.
                canvas.drawText(hint, keyRect.right - 5f * density, keyRect.top + 13f * density, hintPaint)
            }
        }
    }

    /**
     * Governs drawn text only; spokenLabel builds its own wording for accessibility.
     */
    private fun displayLabel(key: Key): String = when {
        key.action == KeyAction.Enter -> enterLabel
        // Uppercase preview under shifted state (capsLocked and shift both).
        key.action is KeyAction.Text && shiftState != ShiftState.OFF && key.label.length == 1 ->
            key.label.uppercase()
        else -> key.label
    }

    // --- icon glyphs ---

    private fun iconFor(key: Key): Path? = when {
        // Shift uses getValue, so these three names must be present in icons.
        key.action == KeyAction.Shift -> icons.getValue(when (shiftState) {
            ShiftState.OFF -> SHIFT
            ShiftState.ON -> SHIFT_ON
            ShiftState.LOCKED -> SHIFT_LOCKED
        })
        key.action == KeyAction.Backspace -> icons.getValue(BACKSPACE)
        // Enter first looks up an icon keyed by its label, such as Send or Done; failing that, the
        // default ↵ gets the return icon and any other label yields null and is drawn as text.
        key.action == KeyAction.Enter ->
            icons[enterLabel]
                ?: icons.getValue(RETURN).takeIf { enterLabel == "↵" } // labels without an icon are drawn as text
        else -> null
    }

    /** Draws a 24-unit icon path at 24dp, centred in [rect]. */
    private fun drawIcon(canvas: Canvas, icon: Path, rect: RectF, color: Int) {
        // The paths use a 24-unit grid, so scaling by size/24, i.e. by density, maps one unit to
        // one dp; the translate then centres the 24dp square on the key.
        val size = 24f * density
        iconMatrix.setScale(size / 24f, size / 24f)
        iconMatrix.postTranslate(rect.centerX() - size / 2f, rect.centerY() - size / 2f)
        // Transforming into scaledIcon leaves the shared path in icons untouched, so each draw
        // starts from the unscaled grid.
        icon.transform(iconMatrix, scaledIcon)
        fill.color = color
        canvas.drawPath(scaledIcon, fill)
    }

    /**
     * Declared after drawIcon; that works because drawIcon only runs once construction has
     * finished.
     */
    private val iconMatrix = Matrix()
    private val scaledIcon = Path()

    // --- touch handling ---

    override fun performClick(): Boolean = super.performClick()

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // actionIndex and its id are only used by down and up events; MOVE iterates every pointer
        // instead.
        val index = event.actionIndex
        val id = event.getPointerId(index)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // A new finger commits every held pointer first, so keys are
                // never chorded.
                pointers.keys.toList().forEach { releasePointer(it, commit = true) }

                // By now held pointers were committed, so a new finger emits the previous key even
                // if its long-press timer was pending. A touch with no key (no cells, or only
                // spacers in the row) is not tracked, so its moves and lift are ignored.
                val key = keyAt(event.getX(index), event.getY(index)) ?: return true
                pointers[id] = Pointer(key, event.getX(index), event.getY(index))
                // Haptics fire on contact, not on lift.
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                onPress(id, key)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until event.pointerCount) {
                    // Fingers that are not tracked are skipped.
                    val pointer = pointers[event.getPointerId(i)] ?: continue
                    pointer.x = event.getX(i)
                    pointer.y = event.getY(i)
                    val popup = pointer.popup
                    if (popup != null) {
                        // While a popup is open the finger only steers the selection and never
                        // changes the pressed key.
                        if (popup.select(event.getX(i), event.getY(i))) {
                            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                        }
                        continue
                    }
                    // Sliding onto another key moves the press there, except for
                    // backspace and after a long press has fired.
                    if (!pointer.longPressed && pointer.key.action != KeyAction.Backspace) {
                        val hovered = keyAt(event.getX(i), event.getY(i))
                        // Compared by identity, so moving between equal keys in different cells
                        // still counts as a new key.
                        if (hovered != null && hovered !== pointer.key) {
                            pointer.key = hovered
                            // Sliding presses the new key afresh: backspace deletes there, and
                            // other keys need a full 380 ms of their own for a long press.
                            onPress(event.getPointerId(i), hovered)
                            invalidate()
                        }
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                // The lift position is stored first so reportTouch measures where the finger left,
                // not its last MOVE.
                pointers[id]?.let {
                    it.x = event.getX(index)
                    it.y = event.getY(index)
                }
                releasePointer(id, commit = true)
                invalidate()
            }
            // Cancel drops all pointers without emitting anything, unlike a lift.
            MotionEvent.ACTION_CANCEL -> cancelAllPointers()
        }
        return true
    }

    private fun onPress(pointerId: Int, key: Key) {
        // Cancelling first leaves at most one pending long-press or repeat timer, belonging to the
        // latest press.
        cancelTimers()
        when (key.action) {
            KeyAction.Backspace -> {
                listener?.onKey(KeyAction.Backspace)
                // Shrunk before each repost, so delays run 380ms to the first repeat, then 76, 64,
                // 54, 45, 38, and 35ms from then on.
                var interval = REPEAT_START_MS
                val repeat = object : Runnable {
                    override fun run() {
                        listener?.onKey(KeyAction.Backspace)
                        interval = max(REPEAT_MIN_MS, (interval * 0.85).toLong())
                        // Reposting the same object keeps repeatRunnable pointing at what
                        // cancelTimers must remove.
                        handler.postDelayed(this, interval)
                    }
                }
                // Backspace deletes once on touch down, or when a press slides onto it, and
                // starts repeating after 380 ms of holding; because it already fired,
                // releasePointer never commits it again on lift.
                handler.postDelayed(repeat, LONG_PRESS_MS)
                repeatRunnable = repeat
            }
            else -> scheduleLongPress(pointerId, key)
        }
    }

    /**
     * Reports where a committed text-key tap landed, relative to the key's centre.
     */
    private fun reportTouch(p: Pointer) {
        val action = p.key.action
        // Only text keys report positions; other actions return before any listener call.
        if (action !is KeyAction.Text) return
        val cell = keyBounds(p.key) ?: return
        // Normalize x by one key-width unit of the cell.
        val w = cell.width() / p.key.width
        if (w <= 0f) return
        // Example: a 1.5-unit key in a 150px cell gives w = 100px, so a lift 30px right of and
        // 25px above centre in a 100px-tall cell reports dx = 0.3, dy = -0.25. Inside the cell dy
        // stays within ±0.5, but a finger that drifted past the view's edge can report more.
        listener?.onKeyTouch(p.key, (p.x - cell.centerX()) / w, (p.y - cell.centerY()) / cell.height())
    }

    private fun scheduleLongPress(pointerId: Int, key: Key) {
        // Keys with no alternates get no timer, except space, whose long press goes to
        // onLongPressSpace.
        if (key.alternates.isEmpty() && key.action != KeyAction.Space) return
        val runnable = Runnable {
            // The pointer is looked up when the timer fires; if it was released meanwhile, nothing
            // happens.
            val pointer = pointers[pointerId] ?: return@Runnable
            // Set before acting, so the eventual lift emits nothing and sliding no longer moves
            // the press.
            pointer.longPressed = true
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            if (key.action == KeyAction.Space) {
                listener?.onLongPressSpace()
            } else if (key.alternates.size == 1) {
                // A single alternate is emitted at once, with no popup.
                listener?.onKey(KeyAction.Text(casedAlternate(key.alternates[0])))
            } else {
                // If the key has no cell, no popup opens, yet longPressed still suppresses the
                // lift.
                keyBounds(key)?.let {
                    val options = key.alternates.map(::casedAlternate)
                    // Stored on the pointer so MOVE events steer it and releasePointer commits its
                    // selection.
                    AlternatesPopup(options, it).apply { show() }.also { pointer.popup = it }
                }
            }
            invalidate()
        }
        handler.postDelayed(runnable, LONG_PRESS_MS)
        longPressRunnable = runnable
    }

    /** A popup option as the key would emit it under shift: options made only
     *  of characters in U+00C0–U+024F are uppercased, others are left as is. */
    private fun casedAlternate(option: String): String =
        if (shiftState != ShiftState.OFF && option.all { it.code in 0xC0 until 0x250 }) option.uppercase()
        else option

    /** Cell bounds of [key], matched by identity since rows can repeat equal keys. */
    private fun keyBounds(key: Key): RectF? =
        layout.rows.withIndex().firstNotNullOfOrNull { (rowIndex, row) ->
            val index = row.indexOfFirst { it === key }
            // Rows not holding the key yield null and the search moves on; the first row holding
            // this instance wins.
            if (index < 0) null else bounds.getOrNull(rowIndex)?.getOrNull(index)
        }

    /** Spacers are the empty-text keys that pad a row; they are neither drawn nor hit. */
    private fun isSpacer(key: Key): Boolean = key.action == KeyAction.Text("")

    /** The long-press hint: the key's first alternate. */
    private fun getLongPress(key: Key): String? = key.alternates.firstOrNull()

    private fun releasePointer(id: Int, commit: Boolean) {
        // Removing first makes a second release of the same id a no-op.
        val pointer = pointers.remove(id) ?: return
        cancelTimers() // the press is over either way
        // A popup takes over the commit: its selection, cased when the popup was built, is
        // emitted, and the key's own action and reportTouch are skipped.
        pointer.popup?.let {
            it.dismiss()
            if (commit) it.selected()?.let { c -> listener?.onKey(KeyAction.Text(c)) }
            return
        }
        // Backspace is excluded because onPress already deleted; a fired long press is excluded
        // because it already acted.
        if (commit && !pointer.longPressed && pointer.key.action != KeyAction.Backspace) {
            // The touch position goes out before the action it belongs to.
            reportTouch(pointer)
            listener?.onKey(pointer.key.action)
        }
    }

    private fun cancelAllPointers() {
        cancelTimers()
        // Popups close without inserting their selection.
        pointers.values.forEach { it.popup?.dismiss() }
        pointers.clear()
        invalidate()
    }

    private fun cancelTimers() {
        longPressRunnable?.let(handler::removeCallbacks)
        repeatRunnable?.let(handler::removeCallbacks)
        longPressRunnable = null
        repeatRunnable = null
    }

    override fun onDetachedFromWindow() {
        // Pending handler callbacks would otherwise outlive the view, and open popup windows would
        // stay shown.
        cancelAllPointers()
        super.onDetachedFromWindow()
    }

    /** Which key a point lands on: the row it's in, then the nearest slot by edge. */
    private fun keyAt(x: Float, y: Float): Key? {
        // Without cells nothing can be hit.
        if (bounds.isEmpty()) return null
        // The row is the first whose cells end below y; a touch above the first row maps to it and
        // one below the last maps to the last.
        val rowIndex = bounds.indexOfFirst { row ->
            row.isNotEmpty() && y < row[0].bottom
        }.let { if (it < 0) bounds.lastIndex else it }
        // Indexes layout.rows with a bounds index, relying on both lists staying aligned.
        val row = layout.rows[rowIndex]
        // Spacers never win, so a touch on one goes to the nearest real key, e.g. a spacer at
        // [0,50] and a key at [50,150] send x = 20 to the key at distance 30.
        val indices = row.indices.filter { !isSpacer(row[it]) }
        if (indices.isEmpty()) return null
        fun distance(i: Int): Float {
            val r = bounds[rowIndex][i]
            // Inside a cell the distance is 0, outside it is the gap to the nearer edge; minBy
            // keeps the first minimum, so x = 100 between [0,100] and [100,200] picks the left
            // key.
            return if (x in r.left..r.right) 0f else minOf(abs(x - r.left), abs(x - r.right))
        }
        return indices.minBy(::distance).let(row::get)
    }

    // --- Accessibility ---

    override fun dispatchHoverEvent(event: MotionEvent): Boolean =
        accessibility.dispatchHoverEvent(event) || super.dispatchHoverEvent(event)

    /** Flat (key, cell) list; its indices are the virtual-view ids. */
    private fun flatKeys(): List<Pair<Key, RectF>> = layout.rows.flatMapIndexed { ri, row ->
        row.mapIndexedNotNull { i, key ->
            if (isSpacer(key)) null
            else bounds.getOrNull(ri)?.getOrNull(i)?.let { key to it }
        }
    }

    /**
     * Virtual ids are positions in flatKeys as computed on each call, so they shift whenever the
     * layout or cells change.
     */
    private inner class KeyAccessibilityHelper : ExploreByTouchHelper(this@KeyboardView) {
        override fun getVirtualViewAt(x: Float, y: Float): Int {
            // Reuses keyAt, so accessibility hover resolves to the same key a touch would.
            val key = keyAt(x, y) ?: return INVALID_ID
            return flatKeys().indexOfFirst { it.first === key }.takeIf { it >= 0 } ?: INVALID_ID
        }

        override fun getVisibleVirtualViews(virtualViewIds: MutableList<Int>) {
            flatKeys().indices.forEach(virtualViewIds::add)
        }

        override fun onPopulateNodeForVirtualView(virtualViewId: Int, node: AccessibilityNodeInfoCompat) {
            // ExploreByTouchHelper rejects nodes lacking a description or bounds, so unknown ids
            // still get empty values.
            val (key, cell) = flatKeys().getOrNull(virtualViewId) ?: run {
                node.contentDescription = ""; node.setBoundsInParent(Rect()); return
            }
            node.contentDescription = spokenLabel(key)
            // Reported with the platform keyboard key class name.
            node.className = "android.inputmethodservice.Keyboard\$Key"
            node.setBoundsInParent(
                Rect(cell.left.toInt(), cell.top.toInt(), cell.right.toInt(), cell.bottom.toInt()),
            )
            // Both click and long click are carried out in onPerformActionForVirtualView.
            node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK)
            node.isClickable = true
            // Only the first alternate is offered as the long-click action, labelled through the
            // key_hold_action string.
            key.alternates.firstOrNull()?.let {
                // Same case as the press path (casedAlternate).
                val spoken = KeyboardLayout.spokenName(casedAlternate(it))
                node.addAction(
                    AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                        AccessibilityNodeInfoCompat.ACTION_LONG_CLICK,
                        context.getString(R.string.key_hold_action, spoken),
                    ),
                )
                node.isLongClickable = true
            }
        }

        override fun onPerformActionForVirtualView(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
            val (key, _) = flatKeys().getOrNull(virtualViewId) ?: return false
            when (action) {
                // Emits the action directly: no haptics, no reportTouch, and backspace deletes
                // once without repeating.
                AccessibilityNodeInfoCompat.ACTION_CLICK -> listener?.onKey(key.action)
                AccessibilityNodeInfoCompat.ACTION_LONG_CLICK -> {
                    // Keys without alternates, space included, report the long click as unhandled,
                    // so onLongPressSpace cannot be reached here.
                    val alternate = key.alternates.firstOrNull() ?: return false
                    listener?.onKey(KeyAction.Text(casedAlternate(alternate))) // as the key would
                }
                else -> return false
            }
            return true
        }

        private fun spokenLabel(key: Key): String = when {
            // The default ↵ is spoken as Return; action labels are spoken as shown.
            key.action == KeyAction.Enter ->
                enterLabel.takeIf { it != "↵" } ?: "Return"
            key.action == KeyAction.Shift -> when (shiftState) {
                ShiftState.OFF -> "Shift"
                ShiftState.ON -> "Shift, on"
                ShiftState.LOCKED -> "Caps lock, on"
            }
            // Only single-letter text keys are announced as capitals; digits and symbols fall back
            // to spokenLabel.
            key.action is KeyAction.Text && shiftState != ShiftState.OFF &&
                key.label.length == 1 && key.label[0].isLetter() ->
                "Capital ${key.label.uppercase()}"
            else -> key.spokenLabel
        }
    }
    /**
     * The alternates popup shown above a long-pressed key.
     *
     * Options wrap at 8 columns; the first option sits bottom-left, nearest the
     * key, and later rows stack upward. Dragging the held finger selects an
     * option (accent fill behind it); releasing inserts the selection.
     */
    inner class AlternatesPopup(private val options: List<String>, anchor: RectF) {
        /**
         * Example: 11 options give 8 columns and 2 rows; 3 options give 3 columns and 1 row.
         */
        val columns = min(options.size, POPUP_COLUMNS)
        /**
         * Ceiling division, so a partly filled top row still counts.
         */
        val rows = (options.size + columns - 1) / columns
        val cellWidth = 38f * density
        val cellHeight = 50f * density
        private val popupWidth = (columns * cellWidth).toInt()
        private val popupHeight = (rows * cellHeight).toInt()

        /**
         * Starts at 0, the bottom-left option, so lifting without moving inserts the first option.
         */
        var selectedIndex = 0
            private set

        private val content = object : View(context) {
            override fun onDraw(canvas: Canvas) {
                // Reuses the outer fill, keyRect and labelPaint; drawKey resets each of them per
                // key.
                fill.color = modifierColor
                keyRect.set(0f, 0f, width.toFloat(), height.toFloat())
                canvas.drawRoundRect(keyRect, radius, radius, fill)
                labelPaint.textSize = 22f * scaled
                options.forEachIndexed { index, option ->
                    val column = index % columns
                    // Rows are flipped so indices 0 to columns - 1 fill the bottom row; with 11
                    // options index 9 lands in column 1 of row 0, the top row.
                    val row = rows - 1 - index / columns
                    val cellX = column * cellWidth
                    val cellY = row * cellHeight
                    if (index == selectedIndex) {
                        fill.color = accentColor
                        keyRect.set(
                            cellX + 3f * density, cellY + 3f * density,
                            cellX + cellWidth - 3f * density, cellY + cellHeight - 3f * density,
                        )
                        canvas.drawRoundRect(keyRect, radius, radius, fill)
                    }
                    labelPaint.color = if (index == selectedIndex) onAccentColor else onKeyColor
                    val baseline = cellY + cellHeight / 2f -
                        (labelPaint.descent() + labelPaint.ascent()) / 2f
                    canvas.drawText(option, cellX + cellWidth / 2f, baseline, labelPaint)
                }
            }
        }

        /**
         * Not touchable, so touches keep going to the keyboard view, whose MOVE events drive
         * select(); clipping is off so the popup can extend above the view.
         */
        private val window = PopupWindow(content, popupWidth, popupHeight, false).apply {
            isClippingEnabled = false
            isTouchable = false
            elevation = 6f * density
        }

        /**
         * Centres the first column over the key, then clamps so the popup stays within the view's
         * width, or 0 if it is wider. At density 3, 8 columns of 114px make 912px, and a key
         * centred at 1000px in a 1080px view gives 943, clamped to 168.
         */
        private val originX = (anchor.centerX() - cellWidth / 2f)
            .coerceIn(0f, (width - popupWidth).toFloat().coerceAtLeast(0f))
        /** Popup top, 4dp above the key. */
        private val originY = anchor.top - popupHeight - 4f * density

        fun show() {
            val location = IntArray(2)
            // showAtLocation takes window coordinates, so the view's window offset is added to the
            // view-relative origin.
            getLocationInWindow(location)
            window.showAtLocation(
                this@KeyboardView, Gravity.NO_GRAVITY,
                location[0] + originX.toInt(), location[1] + originY.toInt(),
            )
            content.contentDescription = options.joinToString(" ")
            // Announces the option selected on opening, which is the first.
            announceForAccessibility(options.first())
        }

        /** Selects the option under the finger (keyboard view coordinates); true if the selection changed. */
        fun select(x: Float, y: Float): Boolean {
            // Both axes are clamped, so a finger outside the popup selects the nearest edge cell;
            // rows count upward from the popup's bottom to match the drawing.
            val column = ((x - originX) / cellWidth).toInt().coerceIn(0, columns - 1)
            val row = ((originY + popupHeight - y) / cellHeight).toInt().coerceIn(0, rows - 1)
            // Empty cells in a short top row clamp to the last option, e.g. column 5 of the top
            // row with 11 options gives 13, clamped to 10.
            val next = (row * columns + column).coerceAtMost(options.lastIndex)
            if (next == selectedIndex) return false
            selectedIndex = next
            content.invalidate()
            return true
        }

        fun selected(): String? = options.getOrNull(selectedIndex)

        /**
         * Any exception from dismissing is caught and returned as a Result.
         */
        fun dismiss() = runCatching { window.dismiss() }
    }

    /**
     * Icon keys are the names below or Enter action labels; their paths are parsed once, when the
     * companion is initialised.
     */
    private companion object {
        const val SHIFT = "shift"
        const val SHIFT_ON = "shift_on"
        const val SHIFT_LOCKED = "shift_locked"
        const val BACKSPACE = "backspace"
        const val RETURN = "return"

        /**
         * Shared by the long-press timer and the delay before backspace starts repeating.
         */
        const val LONG_PRESS_MS = 380L
        const val REPEAT_START_MS = 90L
        const val REPEAT_MIN_MS = 35L
        const val POPUP_COLUMNS = 8

        /** Key icons as 24-unit vector path data. */
        val icons: Map<String, Path> = mapOf(
            SHIFT to "M12,8.41L16.59,13H14v6h-4v-6H7.41L12,8.41M12,6l-9,9h5v6h8v-6h5L12,6z",
            SHIFT_ON to "M12,4l-9,9h5v6h8v-6h5z",
            SHIFT_LOCKED to "M12,3l-9,9h5v5h8v-5h5zM8,19h8v2h-8z",
            BACKSPACE to "M22,3H7c-0.69,0 -1.23,0.35 -1.59,0.88L0,12l5.41,8.11c0.36,0.53 0.9,0.89 1.59,0.89h15c1.1,0 2,-0.9 2,-2V5c0,-1.1 -0.9,-2 -2,-2zM22,19H7.07L2.4,12l4.66,-7H22v14zM10.41,17L14,13.41 17.59,17 19,15.59 15.41,12 19,8.41 17.59,7 14,10.59 10.41,7 9,8.41 12.59,12 9,15.59z",
            RETURN to "M19,7v4H5.83l3.58,-3.59L8,6l-6,6 6,6 1.41,-1.41L5.83,13H21V7z",
            // Icons for the Enter key's action labels.
            "Search" to "M15.5,14h-0.79l-0.28,-0.27C15.41,12.59 16,11.11 16,9.5 16,5.91 13.09,3 9.5,3S3,5.91 3,9.5 5.91,16 9.5,16c1.61,0 3.09,-0.59 4.23,-1.57l0.27,0.28v0.79l5,4.99L20.49,19l-4.99,-5zM9.5,14C7.01,14 5,11.99 5,9.5S7.01,5 9.5,5 14,7.01 14,9.5 11.99,14 9.5,14z",
            "Send" to "M2.01,21L23,12 2.01,3 2,10l15,2 -15,2z",
            "Go" to "M12,4l-1.41,1.41L16.17,11H4v2h12.17l-5.58,5.59L12,20l8,-8z",
            "Next" to "M12,4l-1.41,1.41L16.17,11H4v2h12.17l-5.58,5.59L12,20l8,-8z",
            "Done" to "M9,16.2L4.8,12l-1.4,1.4L9,19 21,7l-1.6,-1.4z",
        ).mapValues { PathParser.createPathFromPathData(it.value) }
    }
}
