package dev.localtype.keyboard

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The settings app's example run: `mvn test -Dtest=SettingsTry -Dupdates.url=http://127.0.0.1:8080`
 * while `java stubs/ReleaseServer.java 8080 2 1.1` runs. Prints the screen, checks for updates and
 * prints the status line.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTry {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val views = views(activity.window.decorView).filterIsInstance<TextView>().filter { it.isShown }
        views.forEach {
            println(
                when {
                    it is CheckBox -> "[${if (it.isChecked) "x" else " "}] ${it.text}"
                    it.isClickable -> "[${it.text}]"
                    else -> it.text
                },
            )
        }
        val check = views.first { it.text == activity.getString(R.string.updates_check) }
        val status = views[views.indexOf(check) - 1]
        println("> tap [${check.text}] (asking ${UpdateChecker.source})")
        check.performClick()
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check.isEnabled) break
            Thread.sleep(100)
        }
        println("${status.text}  [${check.text}]")
    }

    private fun views(view: View): List<View> {
        val group = view as? ViewGroup ?: return listOf(view)
        return listOf(view) + (0 until group.childCount).flatMap { views(group.getChildAt(it)) }
    }
}
