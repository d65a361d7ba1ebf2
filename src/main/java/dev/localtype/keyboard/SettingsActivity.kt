/*
 * Builds the settings screen in code as a single scrolling column. Each text, button and toggle
 * helper appends to it, so the order of calls in onCreate is the screen's order from top to
 * bottom. Preferences go to PREFS, where KeyboardService reads them the next time input starts.
 * Model download and removal, status queries and update checks run as coroutines on a main scope
 * that onDestroy cancels, and the objects doing that work are handed this activity and the views
 * they update.
 */
package dev.localtype.keyboard

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The app's launcher screen: setup, the keyboard's preferences, the model and updates. */
class SettingsActivity : Activity() {
    private val scope = MainScope()

    /** The model's label and status. */
    var gemmaState: TextView? = null

    /** The release a check found, which the update button then opens. */
    private val newer = Ref.ObjectRef<ReleaseInfo?>()
    /**
     * Looked up on first use.
     */
    private val inputMethods by lazy {
        getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
    }
    /**
     * Null when the platform offers no system downloader, in which case no system download button
     * is added.
     */
    private val systemDownloader by lazy { FoundationModelProviderFactory.systemDownloader(this) }
    /**
     * Must be set before any helper runs, since text, button and toggle all add to it.
     */
    private lateinit var column: LinearLayout
    private lateinit var enableDone: TextView
    private lateinit var selectDone: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Each step's "done" line starts hidden; onResume shows it once that step is complete.
        enableDone = step(
            R.string.step_enable_title,
            R.string.step_enable_body,
            R.string.step_enable_action,
        ) { startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) }
        selectDone = step(
            R.string.step_select_title,
            R.string.step_select_body,
            R.string.step_select_action,
        ) { inputMethods.showInputMethodPicker() }

        text(getString(R.string.section_typing), bold = true)
        toggle(KEY_AUTOCORRECT, true, R.string.autocorrect_title, R.string.autocorrect_body)
        toggle(KEY_NUMBER_ROW, false, R.string.number_row_title, R.string.number_row_body)
        toggle(
            KEY_KEEP_MODEL_LOADED,
            false,
            R.string.keep_model_loaded_title,
            R.string.keep_model_loaded_body,
        )

        text(getString(R.string.learned_words_title), bold = true)
        // Kept so that the clear button can update the count in place.
        val learned = text(learnedCount())
        button(getString(R.string.learned_words_clear)) {
            // Clearing through a fresh model on the same preferences file notifies the running
            // keyboard's listener with a null key, which makes it rebuild its model.
            AdaptiveNgramModel(LearnedWordsStore(this)).clearLearned()
            Toast.makeText(this, R.string.learned_words_cleared, Toast.LENGTH_SHORT).show()
            learned.text = learnedCount()
        }

        text(getString(R.string.section_model), bold = true)
        gemmaState = text("")
        systemDownloader?.let { downloader ->
            button("Download") {
                // The button is disabled here and handed to the download action along with this
                // activity.
                it.isEnabled = false
                val download = FoundationModelDownloadAction(it, this, downloader)
                scope.launch { download() }
            }
        }
        // The installer's buttons appear only where an installer exists, whether or not a system
        // downloader does too.
        if (FoundationModelProviderFactory.installer(this) != null) {
            button("Download") { confirmDownload() }
            val remove = FoundationModelRemovalRefresh(this)
            button("Remove") { scope.launch { remove() } }
        }

        text(getString(R.string.section_about), bold = true)
        text(getString(R.string.updates_title), bold = true)
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        text(getString(R.string.updates_installed, packageInfo.versionName))
        val status = text("")
        button(getString(R.string.updates_check)) {
            // Once a check has found a newer release, the same button opens the release page
            // instead of checking again.
            if (newer.element != null) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(UpdateChecker.source)))
            } else {
                it.isEnabled = false
                status.setText(R.string.updates_checking)
                // The installed version code that the check compares against.
                val code = packageInfo.longVersionCode
                val check = UpdateStatusCheck(it, status, this, newer, code, packageInfo)
                scope.launch { check() }
            }
        }

        // The content is set only after the whole column has been built.
        setContentView(ScrollView(this).apply { addView(column) })
        refreshModelState()
    }

    override fun onResume() {
        super.onResume()
        // Enabled when any enabled input method belongs to this package.
        val enabled = inputMethods.enabledInputMethodList.any { it.packageName == packageName }
        val default = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        // The default input method is stored as an id that begins with the package name, so a
        // prefix match tells whether this keyboard is selected.
        val selected = default?.startsWith(packageName) == true
        enableDone.visibility = if (enabled) View.VISIBLE else View.GONE
        selectDone.visibility = if (selected) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Shows the provider's label and status; the system downloader's status when there is one. */
    fun refreshModelState() {
        scope.launch {
            val provider = FoundationModelProviderFactory.create(this@SettingsActivity)
            // A system downloader's status takes precedence; otherwise the newly created provider
            // reports its own.
            val status = systemDownloader?.let { ModelStatusQuery(it)() } ?: provider.status()
            // Shown as the provider's label followed by the lower-case status name, for example ":
            // unavailable" after the label.
            gemmaState?.text = "${provider.label}: ${status.name.lowercase()}"
        }
    }

    /**
     * Shows the message in a dialog with only an OK button.
     */
    fun showNetworkPermissionHelp(message: String) {
        AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }

    /** Asks whether to download over Wi-Fi only, then starts the installer's download. */
    private fun confirmDownload() {
        // The checkbox is passed to ConfirmModelDownload once OK is tapped; cancel does nothing.
        val wifiOnly = CheckBox(this).apply { text = "Wi-Fi only" }
        AlertDialog.Builder(this)
            .setView(wifiOnly)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                scope.launch { ConfirmModelDownload(this@SettingsActivity, wifiOnly)() }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Adds a setup step and returns its "done" line, which [onResume] shows or hides. */
    private fun step(title: Int, body: Int, action: Int, onClick: () -> Unit): TextView {
        text(getString(title), bold = true)
        text(getString(body))
        button(getString(action)) { onClick() }
        return text(getString(R.string.step_done)).apply { visibility = View.GONE }
    }

    /** Adds a checkbox that keeps [key] in [PREFS]. */
    private fun toggle(key: String, default: Boolean, title: Int, body: Int) {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        column.addView(CheckBox(this).apply {
            setText(title)
            isChecked = prefs.getBoolean(key, default)
            // Written on every change; the keyboard picks it up at its next onStartInput.
            setOnCheckedChangeListener { _, on -> prefs.edit().putBoolean(key, on).apply() }
        })
        text(getString(body))
    }

    private fun learnedCount(): String {
        // Counts the stored (previous, next) pairs, not distinct words.
        val n = LearnedWordsStore(this).entries().size
        return resources.getQuantityString(R.plurals.learned_words_count, n, n)
    }

    private fun text(value: String, bold: Boolean = false): TextView = TextView(this).apply {
        text = value
        // Keeps the current typeface and only adds bold.
        if (bold) setTypeface(typeface, Typeface.BOLD)
        column.addView(this)
    }

    private fun button(label: String, onClick: (Button) -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { onClick(this) }
        column.addView(this)
    }

    companion object {
        /** The preferences that the keyboard reads. */
        const val PREFS = "settings"
        const val KEY_AUTOCORRECT = "autocorrect"
        const val KEY_NUMBER_ROW = "number_row"
        const val KEY_KEEP_MODEL_LOADED = "keep_model_loaded"
    }
}
