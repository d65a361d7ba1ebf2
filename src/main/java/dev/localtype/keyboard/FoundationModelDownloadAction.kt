package dev.localtype.keyboard

import android.widget.Button
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Run the system model download, then re-enable the button and refresh the model state. */
internal class FoundationModelDownloadAction(
    private val button: Button,
    private val activity: SettingsActivity,
    private val systemDownloader: SystemModelDownloader,
) {
    suspend operator fun invoke() {
        // Runs on Default so the caller isn't blocked; the returned status is discarded.
        withContext(Dispatchers.Default) { FoundationModelDownload(systemDownloader).invoke() }
        // The button and refresh run only after the download returns.
        button.isEnabled = true
        activity.refreshModelState()
    }
}
