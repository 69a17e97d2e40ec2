package lol.vibeoverflow.gramochi.companion

import java.time.LocalDate
import org.json.JSONException
import org.json.JSONObject

/**
 * One day of health aggregates, serialized as the v1 JSON body. [exerciseMin] is
 * nullable and left unset by [from]. [from] clamps each value to a plausible range.
 */
internal data class Day(
    val date: LocalDate,
    val sleepMin: Int?,
    val deepMin: Int?,
    val remMin: Int?,
    val steps7dAvg: Int?,
    val stepsToday: Int?,
    val restingBpm: Int?,
    val exerciseMin: Int? = null,
) {
    /** All fields are always present (source is always health-connect here); missing
     *  values are written as explicit JSON null. */
    @Throws(JSONException::class)
    fun toJson(): String = JSONObject().apply {
        put("v", 1)
        put("date", date.toString())
        put("source", "health-connect")
        put("sleep_min", sleepMin.orNull())
        put("deep_min", deepMin.orNull())
        put("rem_min", remMin.orNull())
        put("steps_7d_avg", steps7dAvg.orNull())
        put("steps_today", stepsToday.orNull())
        put("resting_bpm", restingBpm.orNull())
        // Always null when built by from, which never sets it.
        put("exercise_min", exerciseMin.orNull())
    }.toString()

    /**
     * org.json's put with a plain null removes the key, so JSONObject.NULL keeps missing values as
     * explicit nulls.
     */
    private fun Int?.orNull(): Any = this ?: JSONObject.NULL

    /**
     * from clamps each value, e.g. 1200 sleep minutes becomes 960 and 20 bpm becomes 30; clamping
     * before toInt keeps the narrowing lossless.
     */
    companion object {
        /** Aggregates → wire DTO with a field-by-field range clamp. */
        fun from(r: HealthReading, date: LocalDate) = Day(
            date = date,
            sleepMin = r.sleepMinutes?.coerceIn(0, 16 * 60),
            deepMin = r.deepMinutes?.coerceIn(0, 8 * 60),
            remMin = r.remMinutes?.coerceIn(0, 8 * 60),
            steps7dAvg = r.steps7dAvg?.coerceIn(0, 60_000)?.toInt(),
            stepsToday = r.steps?.coerceIn(0, 100_000)?.toInt(),
            restingBpm = r.bpm?.coerceIn(30, 140)?.toInt(),
        )
    }
}
