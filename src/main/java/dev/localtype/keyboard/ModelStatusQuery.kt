package dev.localtype.keyboard

/** Query the system model's current status. */
internal class ModelStatusQuery(
    private val downloader: SystemModelDownloader,
) {
    /**
     * Each call asks the downloader afresh, with nothing cached.
     */
    suspend operator fun invoke(): FoundationModelStatus = downloader.status()
}
