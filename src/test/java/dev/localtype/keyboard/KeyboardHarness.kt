package dev.localtype.keyboard

import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Does the host's part for the keyboard: starts the service, binds a real text field, lays the
 * input view out at phone width and taps keys at their centres.
 */
class KeyboardHarness(inputType: Int = InputType.TYPE_CLASS_TEXT, imeOptions: Int = 0) {
    val service: KeyboardService = Robolectric.setupService(KeyboardService::class.java)
    val input = EditText(service).apply {
        this.inputType = inputType
        this.imeOptions = imeOptions
    }
    private val root = service.onCreateInputView() as ViewGroup
    val strip = root.getChildAt(0) as ViewGroup
    val keyboard = root.getChildAt(1) as KeyboardView

    init {
        val info = EditorInfo()
        val connection = input.onCreateInputConnection(info)
        (service.onCreateInputMethodInterface() as InputMethod).startInput(connection, info)
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
        root.layout(0, 0, 1080, root.measuredHeight)
        repeat(500) { if (!service.loading.isCompleted) settle(2) }
    }

    val text: String get() = input.text.toString()

    /** What the strip shows: each view's text, or its description. */
    val shown: List<String>
        get() = (0 until strip.childCount).map { strip.getChildAt(it) }
            .map { (it as? TextView)?.text?.toString() ?: it.contentDescription.toString() }

    /** Types [text]: `{Name}` taps the key or strip item so described, `{#n}` the strip's nth candidate. */
    fun type(text: String) {
        Regex("""\{([^}]+)\}|.""", RegexOption.DOT_MATCHES_ALL).findAll(text).forEach { token ->
            val name = token.groupValues[1]
            when {
                name.startsWith("#") -> click(strip.getChildAt(name.drop(1).toInt()))
                name.isNotEmpty() -> keyCenter(name)?.let { tap(it) } ?: click(stripItem(name))
                else -> typeChar(token.value[0])
            }
        }
    }

    private fun typeChar(ch: Char) {
        when {
            ch == ' ' -> tapKey("Space")
            ch.isUpperCase() -> { tapKey("Shift"); tapKey("Capital $ch") }
            ch.isLetter() || ch == ',' || ch == '.' -> tapKey(KeyboardLayout.spokenName(ch.toString()))
            else -> { tapKey("Symbols"); tapKey(KeyboardLayout.spokenName(ch.toString())); tapKey("Letters") }
        }
    }

    fun tapKey(description: String) = tap(keyCenter(description) ?: error("no key $description"))

    /** Presses the key [from], slides onto the key [to] and lifts there. */
    fun slide(from: String, to: String) =
        tap(keyCenter(from) ?: error("no key $from"), keyCenter(to) ?: error("no key $to"))

    private fun keyCenter(description: String): Pair<Float, Float>? {
        val nodes = keyboard.accessibilityNodeProvider
        return (0 until 60).asSequence().mapNotNull { nodes.createAccessibilityNodeInfo(it) }
            .firstOrNull { it.contentDescription == description }
            ?.let { node -> Rect().also { node.getBoundsInParent(it) } }
            ?.let { it.exactCenterX() to it.exactCenterY() }
    }

    private fun tap(at: Pair<Float, Float>, to: Pair<Float, Float> = at) {
        val time = SystemClock.uptimeMillis()
        val steps = listOf(MotionEvent.ACTION_DOWN to at, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)
        for ((action, point) in steps) {
            keyboard.dispatchTouchEvent(MotionEvent.obtain(time, time, action, point.first, point.second, 0))
        }
        settle()
    }

    private fun stripItem(name: String): View = (0 until strip.childCount).map { strip.getChildAt(it) }
        .first { (it as? TextView)?.text?.toString() == name || it.contentDescription == name }

    private fun click(view: View) {
        view.performClick()
        settle(5)
    }

    /** Runs the main looper, giving background work [rounds] chances to come back to it. */
    fun settle(rounds: Int = 1) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idle()
        if (rounds > 1) Thread.sleep(20)
    }
}
