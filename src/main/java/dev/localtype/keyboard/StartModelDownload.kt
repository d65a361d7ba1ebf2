package dev.localtype.keyboard

import android.widget.CheckBox

/** Start a model download with the chosen network preference. */
internal class StartModelDownload(
    private val activity: SettingsActivity,
    private val wifiOnly: CheckBox,
) {
    operator fun invoke(): Result<Unit>? {
        // Null when no installer exists; otherwise the installer's result for the Wi-Fi-only
        // choice.
        return FoundationModelProviderFactory.installer(activity)?.startDownload(
            activity,
            wifiOnly.isChecked,
        )
    }
}
