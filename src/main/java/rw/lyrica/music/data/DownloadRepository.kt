/*
 * Declares a download repository contract and a Preferences DataStore; commands take a song or its
 * id, and results arrive through the state flow.
 */
package rw.lyrica.music.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.flow.StateFlow

import rw.lyrica.music.data.model.Song

/**
 * Top-level delegate, so every caller shares one DataStore for this file.
 */
internal val Context.downloadStore: DataStore<Preferences> by preferencesDataStore("lyrica_downloads")
interface DownloadRepository {
    fun download(song: Song)
    fun remove(songId: String)
    fun incrementView(songId: String)
    fun incrementPlay(songId: String)
    fun markOnline()
    // The transform receives an entry and returns its replacement.
    fun updateSong(songId: String, transform: (DownloadedSong) -> DownloadedSong)
    val state: StateFlow<DownloadUiState>
}
