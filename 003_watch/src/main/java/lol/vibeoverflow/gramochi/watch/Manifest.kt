/*
 * Parses an asset manifest holding a width, the file list, the subset marked once, and a
 * four-number box per file.
 */
package lol.vibeoverflow.gramochi.watch

import org.json.JSONObject

class Manifest(val w: Float, val files: List<String>, val once: Set<String>, val box: Map<String, FloatArray>) {
    companion object {
        fun parse(json: String): Manifest {
            val m = JSONObject(json)
            val files = m.getJSONArray("files").let { a -> (0 until a.length()).map { a.getString(it) } }
            val once = m.getJSONArray("once").let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
            val box = m.getJSONObject("box")
            // Every listed file needs a box array of at least four numbers, or parsing throws.
            // Boxes for unlisted names are ignored.
            val boxes = files.associateWith { f -> box.getJSONArray(f).let { b -> FloatArray(4) { b.getDouble(it).toFloat() } } }
            return Manifest(
                m.getDouble("w").toFloat(),
                files,
                once,
                boxes,
            )
        }
    }
}
