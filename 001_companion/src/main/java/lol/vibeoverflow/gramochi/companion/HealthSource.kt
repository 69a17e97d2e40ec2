/*
 * Contract for a health data source: two suspending reads, granted strings and a reading, plus a
 * non-suspending status check.
 */
package lol.vibeoverflow.gramochi.companion

import android.content.pm.PackageManager

/** Reads health numbers. */
interface HealthSource {
    @Throws(PackageManager.NameNotFoundException::class)
    suspend fun granted(): Set<String>

    @Throws(PackageManager.NameNotFoundException::class)
    suspend fun read(): HealthReading

    fun status(): HealthStatus
}
