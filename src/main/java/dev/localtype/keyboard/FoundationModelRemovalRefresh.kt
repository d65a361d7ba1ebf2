/*
 * Removes the installed model on the IO dispatcher, then refreshes the settings screen's model
 * state once removal returns.
 */
package dev.localtype.keyboard

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Remove and refresh the model-management state. */
internal class FoundationModelRemovalRefresh(
    private val activity: SettingsActivity,
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) { FoundationModelRemoval(activity).invoke() }
        activity.refreshModelState()
    }
}
