package dev.localtype.keyboard

import android.content.Context
import android.net.Uri

/**
 * Installs a model file the user provides.
 */
interface FoundationModelInstaller {
    /** Installs the model from [source], reporting progress and the result. */
    fun install(
        context: Context,
        source: Uri,
        onProgress: (Int) -> Unit,
        onResult: (Result<InstalledModel>) -> Unit,
    )

    /** Removes the installed model. */
    fun remove()

    /** The currently installed model. */
    fun installedModel(): InstalledModel

    /** User-facing name of the supported model, for settings copy. */
    val displayName: String

    /** The model this build can download, or null. */
    val downloadableModel: PinnedModel?
        get() = null

    /** Starts downloading the model; unsupported by default. */
    fun startDownload(context: Context, wifiOnly: Boolean): Result<Unit> =
        Result.failure(UnsupportedOperationException())

    /** Current download progress; idle by default. */
    fun downloadProgress(context: Context): ModelDownloadProgress =
        ModelDownloadProgress(ModelDownloadProgress.State.IDLE)

    /** Cancels an in-flight download. */
    fun cancelDownload(context: Context) {}
}
