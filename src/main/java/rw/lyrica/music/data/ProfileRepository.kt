/*
 * Suspending contract that fetches a single ProfileSummary and takes no arguments.
 */
package rw.lyrica.music.data

interface ProfileRepository {
    suspend fun fetchSummary(): ProfileSummary
}
