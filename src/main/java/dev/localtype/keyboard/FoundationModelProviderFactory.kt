package dev.localtype.keyboard

import android.content.Context

object FoundationModelProviderFactory {
    /** No installer in this build. */
    fun installer(context: Context): FoundationModelInstaller? = null

    /** Called when the model files change; nothing to do in this build. */
    fun onModelFilesChanged(context: Context) {}

    /** No system downloader in this build. */
    fun systemDownloader(context: Context): SystemModelDownloader? = null

    fun create(context: Context): FoundationModelProvider = object : FoundationModelProvider {
        override val label: String = "Local predictor"
        override suspend fun status(): FoundationModelStatus = FoundationModelStatus.UNAVAILABLE
        override suspend fun predict(context: String, limit: Int, avoid: List<String>): List<String> = emptyList()
    }
}
