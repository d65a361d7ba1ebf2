package dev.localtype.keyboard

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The app's launcher screen: setup, the keyboard's preferences, the model and updates. */
class SettingsActivity : Activity() {
    private val scope = MainScope()

    /** The model's label and status. */
    var gemmaState: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        gemmaState = TextView(this).also(column::addView)
        setContentView(column)
        refreshModelState()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Shows the provider's label and status. */
    fun refreshModelState() {
        scope.launch {
            val provider = FoundationModelProviderFactory.create(this@SettingsActivity)
            gemmaState?.text = "${provider.label}: ${provider.status().name.lowercase()}"
        }
    }

    fun showNetworkPermissionHelp(message: String) {
        AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }

    companion object {
        /** The preferences that the keyboard reads. */
        const val PREFS = "settings"
        const val KEY_AUTOCORRECT = "autocorrect"
        const val KEY_NUMBER_ROW = "number_row"
        const val KEY_KEEP_MODEL_LOADED = "keep_model_loaded"
    }
}
