/*
 * Persists the catalog mode in private shared preferences, reading back only "worldwide" or
 * "rwanda".
 */
package rw.lyrica.music.data

import android.content.Context

class CatalogModeStore(context: Context) {
    private val preferences = context.getSharedPreferences("lyrica_catalog", Context.MODE_PRIVATE)

    // Any stored value other than "worldwide" is treated as "rwanda".
    var mode: String
        get() = if (preferences.getString(KEY, "rwanda") == "worldwide") {
            "worldwide"
        } else {
            "rwanda"
        }
        set(value) {
            // apply() saves asynchronously, and any value other than exactly "worldwide", such as
            // "Worldwide", is stored as "rwanda".
            preferences.edit().putString(
                KEY,
                if (value == "worldwide") "worldwide" else "rwanda"
            ).apply()
        }

    private companion object {
        const val KEY = "mode"
    }
}
