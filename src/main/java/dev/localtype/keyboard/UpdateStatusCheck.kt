/*
 * Fetches the latest release on the IO dispatcher, then sets the status text and action button and
 * records the release to act on in the shared newer reference.
 */
package dev.localtype.keyboard

import android.content.pm.PackageInfo
import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Check whether a newer release is available. */
internal class UpdateStatusCheck(
    private val action: Button,
    private val status: TextView,
    private val activity: SettingsActivity,
    private val newer: Ref.ObjectRef<ReleaseInfo?>,
    private val code: Long,
    private val packageInfo: PackageInfo,
) {
    suspend operator fun invoke() {
        val info = withContext(Dispatchers.IO) { LatestReleaseFetch().invoke() }
        // Re-enabled in every branch, once the fetch has finished.
        action.isEnabled = true
        if (info == null) {
            status.text = activity.getString(R.string.updates_unreachable)
            // A release with version Int.MAX_VALUE and an empty name is stored, so newer is
            // non-null even without fetched data.
            newer.element = ReleaseInfo(Int.MAX_VALUE, "")
            action.text = activity.getString(R.string.updates_open_page)
        } else if (info.isNewerThan(code)) {
            status.text = activity.getString(R.string.updates_available, info.versionName)
            newer.element = info
            action.text = activity.getString(R.string.updates_open_page)
        } else {
            // When no newer release is found, newer and the button label are left unchanged.
            status.text = activity.getString(R.string.updates_current, packageInfo.versionName)
        }
    }
}
