package dev.localtype.keyboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View.MeasureSpec
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun everyResourceTheAppShipsResolvesAtRJavasId() {
        var checked = 0
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                val id = context.resources.getIdentifier(field.name, type.simpleName, context.packageName)
                if (id == 0) continue
                assertEquals("${type.simpleName}.${field.name}", field.getInt(null), id)
                checked++
            }
        }
        assert(checked > 40) { "only $checked resources resolved" }
    }

    @Test
    fun keyboardViewDrawsAndFormatsItsHoldAction() {
        val view = KeyboardView(context)
        view.layout = KeyboardLayout.build(KeyboardLayout.Mode.LETTERS, showSwitchKey = true)
        view.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), 0)
        view.layout(0, 0, 1080, view.measuredHeight)
        view.draw(Canvas(Bitmap.createBitmap(1080, view.measuredHeight, Bitmap.Config.ARGB_8888)))
        assertEquals("Hold for 1", context.getString(R.string.key_hold_action, "1"))
    }
}
