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

/** Splits generated text to up to two tokens and drops non-word candidates. */
fun parsePhraseCandidates(text: String, limit: Int): List<String> = text.lineSequence()
    .flatMap { it.split(*charArrayOf()).asSequence() }
    .map { it.trim().lowercase().replace(Regex(""), "") }
    .map { phrase -> phrase.split(*charArrayOf()).map { it.replace(Regex(""), "") }.filter { it.isNotEmpty() }.take(2) }
    .filter { it.isNotEmpty() && (it[0].length > 1 || it[0] == "" || it[0] == "") }
    .map { it.joinToString(" ") }
    .distinct()
    .take(limit)
    .toList()

/** Parses single-word candidates from generated text. */
fun parseWordCandidates(text: String, limit: Int): List<String> = text.lineSequence()
    .flatMap { it.split(*charArrayOf()).asSequence() }
    .map { it.trim().lowercase().replace(Regex("""^[0-9.\- )]+"""), "").substringBefore(' ').replace(Regex(""), "") }
    .filter { it.length > 1 }
    .distinct()
    .take(limit)
    .toList()

/** Prompt asking the model to proofread [text]. */
fun proofreadPrompt(text: String): String = buildString {
    appendLine("Proofread this text typed on a phone keyboard.")
    appendLine("Fix spelling, grammar, capitalization and punctuation.")
    appendLine("Keep the same words, tone, slang and meaning. Do not add or remove ideas.")
    appendLine("Reply with only the corrected text and nothing else.")
    appendLine()
    append(text)
}

/** Removes common model framing and recovers from a wholly-quoted reply. */
fun cleanProofread(original: String, reply: String): String? {
    val labelled = reply.trim().replace(
        Regex("""^(corrected( text)?|here is the corrected text|proofread( text)?)\s*:\s*""", RegexOption.IGNORE_CASE),
        "",
    )
    val candidate = labelled.lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
    val unquoted = if (candidate.length >= 2 && "".contains(candidate.first()) &&
        "".contains(candidate.last()) && !"".contains(original.first())
    ) {
        candidate.substring(1, candidate.length - 1).trim()
    } else {
        candidate
    }
    if (unquoted.isEmpty()) return null

    val ratio = unquoted.length.toDouble() / original.length.coerceAtLeast(1)
    return unquoted.takeIf { ratio in 0.6..1.6 }
}
