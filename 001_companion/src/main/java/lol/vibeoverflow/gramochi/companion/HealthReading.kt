package lol.vibeoverflow.gramochi.companion

/** A reading's contents, each piece null if it wasn't available. */
data class HealthReading(
    val sleepMinutes: Int?,
    val steps: Long?,
    val bpm: Long?,
    val deepMinutes: Int? = null,
    val remMinutes: Int? = null,
    val steps7dAvg: Long? = null,
)
