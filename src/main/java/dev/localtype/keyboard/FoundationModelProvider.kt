package dev.localtype.keyboard

interface FoundationModelProvider : AutoCloseable {
    val label: String

    suspend fun status(): FoundationModelStatus

    /** Ranked completions for [context], best first; [avoid] lists candidates
     *  already shown. */
    suspend fun predict(context: String, limit: Int = 3, avoid: List<String> = emptyList()): List<String>

    /** Corrects [text] without changing meaning or register; null when unavailable. */
    suspend fun proofread(text: String): String? = null

    /**
     * Keeps the model resident for the current session, or stops holding it.
     * Providers that are not loadable ignore this.
     */
    fun setKeepLoaded(keep: Boolean) = Unit

    /**
     * Stops any engine this provider owns.
     */
    override fun close() = Unit
}
