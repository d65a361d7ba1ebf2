package dev.localtype.keyboard

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ReleaseServer

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun setupStepsOpenTheSystemScreensAndShowWhenDone() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val activity = controller.get()
        assertFalse("Done" in texts(activity))
        click(activity, "Enable")
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        val imm = context.getSystemService(InputMethodManager::class.java)
        val ours = InputMethodInfo(context.packageName, "${context.packageName}.Service", "Keyboard", null)
        shadowOf(imm).setEnabledInputMethodInfoList(listOf(ours))
        val default = "${context.packageName}/.Service"
        Settings.Secure.putString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, default)
        controller.pause().resume()
        assertEquals(2, texts(activity).count { it == "Done" })
    }

    @Test
    fun checkboxesKeepThePreferencesTheKeyboardReads() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val prefs = context.getSharedPreferences(SettingsActivity.PREFS, Context.MODE_PRIVATE)
        click(activity, "Autocorrect")
        click(activity, "Number row")
        assertFalse(prefs.getBoolean(SettingsActivity.KEY_AUTOCORRECT, true))
        assertTrue(prefs.getBoolean(SettingsActivity.KEY_NUMBER_ROW, false))
    }

    @Test
    fun learnedWordsShowTheirCountAndClear() {
        LearnedWordsStore(context).record("good", "morning")
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue("1 learned entry" in texts(activity))
        click(activity, "Clear learned words")
        assertTrue("0 learned entries" in texts(activity))
        assertTrue(LearnedWordsStore(context).entries().isEmpty())
    }

    @Test
    fun modelShowsUnavailableWithNoDownload() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Local predictor: unavailable", activity.gemmaState?.text.toString())
        assertFalse("Download" in texts(activity))
    }

    @Test
    fun updateCheckReportsNewerCurrentAndUnreachable() {
        val newer = ReleaseServer(0, 2, "1.1").start()
        val current = ReleaseServer(0, 1, "1.0").start()
        val nothing = ServerSocket(0).use { it.localPort }
        try {
            val activity = check(newer.port())
            assertTrue("Version 1.1 is available" in texts(activity))
            click(activity, "Open release page")
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("http://127.0.0.1:${newer.port()}", intent.dataString)
            assertTrue("Version 1.0 is the latest" in texts(check(current.port())))
            assertTrue("Couldn't reach the release source" in texts(check(nothing)))
        } finally {
            newer.stop()
            current.stop()
        }
    }

    /** Starts the screen against the release source at [port] and waits for its update check. */
    private fun check(port: Int): SettingsActivity {
        UpdateChecker.source = "http://127.0.0.1:$port"
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val button = click(activity, "Check for updates")
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (button.isEnabled) return activity
            Thread.sleep(50)
        }
        error("the update check did not finish")
    }

    private fun views(view: View): List<View> {
        val group = view as? ViewGroup ?: return listOf(view)
        return listOf(view) + (0 until group.childCount).flatMap { views(group.getChildAt(it)) }
    }

    private fun texts(activity: SettingsActivity) = views(activity.window.decorView)
        .filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    private fun click(activity: SettingsActivity, label: String): TextView {
        val views = views(activity.window.decorView).filterIsInstance<TextView>()
        return views.first { it.text.toString() == label }.apply { performClick() }
    }
}
