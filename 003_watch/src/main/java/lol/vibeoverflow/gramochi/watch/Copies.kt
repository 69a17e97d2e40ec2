/*
 * Copies turns one day of JSON readings into animation parameters and clip names, with every
 * threshold and curve taken from a JSON table. clean keeps only in-range numeric fields. state
 * scores anxiety from sleep, then evaluates each output entry against that cleaned map. variant
 * buckets the resulting State into level numbers that become asset names. curve and level are the
 * shared lookups behind both steps.
 */
package lol.vibeoverflow.gramochi.watch

import android.content.res.AssetManager
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

class Copies(private val table: JSONObject) {

    data class State(
        val anxiety: Double,
        val jiggle: Double,
        val blinkPerMin: Double,
        val fidgetDeg: Double,
        val coffeeEveryMin: Int?,
        val belly: Double,
        val breathsPerMin: Double,
        val stretch: Boolean,
        val known: List<String>,
    )

    data class Variant(val idle: String, val coffee: String?, val stretch: String?, val grab: String)

    /**
     * Anxiety is the sleep_min curve, plus the stage_share curve when deep and REM are known. It
     * is clamped to [0, 1] and rounded to 4 places. For example, deep 60 plus REM 90 over sleep
     * 420 gives a share of about 0.357.
     */
    fun state(day: JSONObject): State {
        val d = clean(day)
        val anx = table.getJSONObject("anxiety")
        val a = if (d.containsKey("sleep_min")) {
            var raw = curve(anx.getJSONArray("sleep_min"), d.getValue("sleep_min"))
            if (d.containsKey("deep_min") && d.containsKey("rem_min") && d.getValue("sleep_min") > 0)
                raw += curve(
                    anx.getJSONArray("stage_share"),
                    (d.getValue("deep_min") + d.getValue("rem_min")) / d.getValue("sleep_min"),
                )
            rnd(min(1.0, max(0.0, raw)))
        } else {
            anx.getDouble("default")
        }

        /**
         * Adding anxiety to the map lets output entries name it as their from source.
         */
        val e = d + ("anxiety" to a)
        val out = table.getJSONObject("out")
        val values = HashMap<String, Any?>()
        for (name in out.keys()) {
            val entry = out.getJSONObject(name)
            val src = e[entry.getString("from")]
            when {
                // The default applies only when the source is missing and no or-key is present, so
                // a low or-key reading still yields false.
                name == "stretch" -> {
                    val or = entry.optJSONObject("or")
                    val extra = or?.keys()?.asSequence()?.toList() ?: emptyList()
                    values[name] =
                        (src != null && src >= entry.getDouble("at_least")) ||
                            extra.any { k -> d[k]?.let { it >= or!!.getDouble(k) } == true } ||
                            (src == null && extra.none { it in d } && entry.getBoolean("default"))
                }
                // Without sleep_min, anxiety is the table default rather than a measurement, so
                // outputs driven by it fall back too.
                src == null || (entry.getString("from") == "anxiety" && "sleep_min" !in d) ->
                    values[name] = if (entry.isNull("default")) null else entry.getDouble("default")
                entry.has("below") && src < entry.getDouble("below") -> values[name] = null
                else -> {
                    val r = curve(entry.getJSONArray("points"), src)
                    // Move outputs are rounded to whole numbers and stored as Int, and num
                    // converts them back.
                    values[name] = if (entry.getString("kind") == "move") rnd(r, 0).toInt() else rnd(r)
                }
            }
        }

        /**
         * The table must yield a non-null number for each name read here, or the cast throws.
         */
        fun num(k: String) = (values[k] as Number).toDouble()
        return State(
            a, num("jiggle"), num("blink_per_min"), num("fidget_deg"),
            (values["coffee_every_min"] as Number?)?.toInt(), num("belly"),
            num("breaths_per_min"), values["stretch"] as Boolean, d.keys.sorted(),
        )
    }

    /**
     * With anxiety edges [0.3, 0.6], an anxiety of 0.5 reaches one edge, so it gives a1 in names
     * like idle-a1-b0-h2.
     */
    fun variant(s: State): Variant {
        val l = table.getJSONObject("levels")
        val a = level(l.getJSONArray("anxiety"), s.anxiety)
        val b = level(l.getJSONArray("belly"), s.belly)
        return Variant(
            "idle-a$a-b$b-h" + level(l.getJSONArray("breaths_per_min"), s.breathsPerMin),
            s.coffeeEveryMin?.let { "coffee-a$a-b$b" },
            if (s.stretch) "stretch-b$b" else null,
            "grab-b$b",
        )
    }

    companion object {
        /**
         * These keys are never treated as readings, even if the table's day section lists them.
         */
        private val SKIP = setOf("v", "date", "source", "tz")

        fun fromAssets(assets: AssetManager): Copies =
            Copies(JSONObject(assets.open("table.json").bufferedReader().use { it.readText() }))

        /**
         * This rounds half up: rnd(2.5, 0) is 3.0, while rnd(-2.5, 0) is -2.0.
         */
        fun rnd(x: Double, nd: Int = 4): Double {
            val p = 10.0.pow(nd)
            return floor(x * p + 0.5) / p
        }

        // Piecewise-linear interpolation over [x, y] points, clamped to the end values.
        fun curve(points: JSONArray, x: Double): Double {
            fun px(i: Int) = points.getJSONArray(i).getDouble(0)
            fun py(i: Int) = points.getJSONArray(i).getDouble(1)
            if (x <= px(0)) return py(0)
            // With points [[0,0],[10,1]], x = 4 lands in the first segment and gives 0.4.
            for (i in 0 until points.length() - 1)
                if (x <= px(i + 1))
                    return py(i) + (py(i + 1) - py(i)) * (x - px(i)) / (px(i + 1) - px(i))
            return py(points.length() - 1)
        }

        // Step-function level: number of edges the value reaches or passes.
        private fun level(edges: JSONArray, x: Double) =
            (0 until edges.length()).count { x >= edges.getDouble(it) }
    }

    /**
     * Bounds are inclusive. Nulls, non-numbers, NaN and infinities are dropped silently, so state
     * sees only usable keys.
     */
    private fun clean(day: JSONObject): Map<String, Double> {
        val ranges = table.getJSONObject("day")
        val out = LinkedHashMap<String, Double>()
        for (k in day.keys()) {
            if (k in SKIP || !ranges.has(k) || day.isNull(k)) continue
            val v = day.get(k) as? Number ?: continue
            val range = ranges.getJSONObject(k).getJSONArray("range")
            val d = v.toDouble()
            if (d.isInfinite() || d.isNaN() || d < range.getDouble(0) || d > range.getDouble(1)) continue
            out[k] = d
        }
        return out
    }
}
