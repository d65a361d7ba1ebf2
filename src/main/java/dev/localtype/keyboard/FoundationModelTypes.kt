/*
 * Shared types through which the keyboard and its settings screen describe the on-device model:
 * the status a provider or system downloader reports, the installer's model, release and progress
 * values, and the error raised when a download is refused network access.
 */
package dev.localtype.keyboard

/** What a model provider or the system downloader reports. */
enum class FoundationModelStatus { UNAVAILABLE }

/** A model that the system downloads and keeps for the keyboard. */
interface SystemModelDownloader {
    suspend fun status(): FoundationModelStatus

    /** Downloads the model and returns the status it leaves. */
    suspend fun download(): FoundationModelStatus
}

/** The model an installer holds. */
class InstalledModel

/** A model release a build can download. */
class PinnedModel

/** How far an installer's download has come. */
data class ModelDownloadProgress(val state: State) {
    enum class State { IDLE }
}

/** The download was refused network access; [message] tells the user what to allow. */
class NetworkPermissionDenied(message: String) : Exception(message)
