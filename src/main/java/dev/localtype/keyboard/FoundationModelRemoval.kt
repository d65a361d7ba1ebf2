package dev.localtype.keyboard

/** Remove the installed model, if an installer is available. */
internal class FoundationModelRemoval(
    private val activity: SettingsActivity,
) {
    suspend operator fun invoke() {
        // With no installer available, this does nothing and raises no error.
        FoundationModelProviderFactory.installer(activity)?.remove()
    }
}
