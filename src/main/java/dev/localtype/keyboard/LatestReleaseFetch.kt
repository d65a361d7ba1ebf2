package dev.localtype.keyboard

/** Fetch the latest release metadata. */
internal class LatestReleaseFetch {
    /**
     * Callers treat a null result as the release source being unreachable.
     */
    suspend operator fun invoke(): ReleaseInfo? = UpdateChecker.latest()
}
