package dev.localtype.keyboard

/** Run the system model download and return the resulting status. */
internal class FoundationModelDownload(
    private val systemDownloader: SystemModelDownloader,
) {
    /**
     * Suspends until the downloader finishes and returns its status directly.
     */
    suspend operator fun invoke(): FoundationModelStatus = systemDownloader.download()
}
