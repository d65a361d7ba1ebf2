/*
 * Starts a model download off the main thread and reports back to the settings screen: a refresh
 * on success, help for a denied network permission, or an error message.
 */
package dev.localtype.keyboard

import android.widget.CheckBox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Begin a model download and report the outcome. */
internal class ConfirmModelDownload(
    private val activity: SettingsActivity,
    private val wifiOnly: CheckBox,
) {
    suspend operator fun invoke() {
        val result = withContext(Dispatchers.IO) { StartModelDownload(activity, wifiOnly).invoke() }
        // With no installer, the result is null and so is the error, which is handled as success.
        val error = result?.exceptionOrNull()
        when {
            error == null -> activity.refreshModelState()
            error is NetworkPermissionDenied -> activity.showNetworkPermissionHelp(error.message.orEmpty())
            else -> activity.gemmaState?.text = error.message ?: "Couldn't start the download."
        }
    }
}
