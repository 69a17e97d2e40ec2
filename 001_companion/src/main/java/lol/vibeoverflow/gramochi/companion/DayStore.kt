package lol.vibeoverflow.gramochi.companion

import android.content.Context

import java.io.File
import java.io.IOException

import org.json.JSONException

/**
 * Keeps the day's data as `day.json` in the app's files directory.
 */
class DayStore(context: Context) {
    private val file = File(context.applicationContext.filesDir, "day.json")

    fun exists(): Boolean = file.exists()

    /**
     * A missing file gives an empty string, not an error.
     */
    fun read(): String = if (file.exists()) file.readText() else ""

    /**
     * Replaces the whole file each time. Exceptions reach the caller.
     */
    @Throws(IOException::class, JSONException::class)
    internal fun write(day: Day) = file.writeText(day.toJson())
}
