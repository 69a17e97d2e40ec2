/*
 * Reads today's sleep, steps and heart rate from Health Connect and turns them into one
 * HealthReading. read() gets the granted permissions once and queries each metric only if its read
 * permission is in that set. A metric without permission becomes null, or an empty sleep list.
 * Sleep is read first because the heart-rate window is built from the sleep sessions, and sleep
 * stages are reduced through SleepSummary.
 */
package lol.vibeoverflow.gramochi.companion

import android.content.Context

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * The Health Connect implementation of [HealthSource]: sleep, steps and heart rate.
 */
class HealthConnectSource(private val context: Context) : HealthSource {

    // Created on first use only.
    private val client: HealthConnectClient by lazy { HealthConnectClient.getOrCreate(context) }

    // Every non-available state collapses to [HealthStatus.NEEDS_INSTALL].
    override fun status(): HealthStatus =
        if (HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE)
            HealthStatus.AVAILABLE else HealthStatus.NEEDS_INSTALL

    /**
     * Returns permission strings, which read() compares with HealthPermission.getReadPermission
     * for each record type.
     */
    override suspend fun granted(): Set<String> =
        client.permissionController.getGrantedPermissions()

    override suspend fun read(): HealthReading {
        val granted = granted()
        val zone = ZoneId.systemDefault()
        val now = Instant.now()
        // "Today" starts at local midnight.
        val start = LocalDate.now(zone).atStartOfDay(zone).toInstant()

        // Example: with midnight at 00:00 the window opens at 18:00 the day before, so a 23:00 to
        // 07:00 session is included.
        val sleep = if (HealthPermission.getReadPermission(SleepSessionRecord::class) in granted) {
            // Widen the window six hours before midnight to catch a night that started
            // before midnight and ran into today.
            val nightStart = start.minus(Duration.ofHours(6))
            client.readRecords(
                ReadRecordsRequest(
                    SleepSessionRecord::class,
                    TimeRangeFilter.between(nightStart, now),
                ),
            ).records.filter { it.endTime.isAfter(nightStart) }
        } else emptyList()

        val summary = SleepSummary.of(
            sleep.map { session ->
                // A session with no stage breakdown counts as one unstaged part.
                if (session.stages.isEmpty()) {
                    // toMinutes truncates, so 7 h 59 min 50 s counts as 479 minutes.
                    listOf(SleepPart(SleepKind.UNSTAGED, Duration.between(session.startTime, session.endTime).toMinutes().toInt()))
                } else {
                    session.stages.map {
                        SleepPart(kindOf(it.stage), Duration.between(it.startTime, it.endTime).toMinutes().toInt())
                    }
                }
            },
        )

        // Null when permission is missing. Also null when the aggregate has no steps value for the
        // window.
        val steps = if (HealthPermission.getReadPermission(StepsRecord::class) in granted) {
            client.aggregate(
                AggregateRequest(
                    setOf(StepsRecord.COUNT_TOTAL),
                    TimeRangeFilter.between(start, now),
                ),
            )[StepsRecord.COUNT_TOTAL]
        } else null

        // Daily average over the seven whole days before today.
        val stepsWeek = if (HealthPermission.getReadPermission(StepsRecord::class) in granted) {
            // Seven 24-hour days ending at today's midnight, so today's partial count is left out.
            val weekStart = start.minus(Duration.ofDays(7))
            client.aggregate(
                AggregateRequest(
                    setOf(StepsRecord.COUNT_TOTAL),
                    TimeRangeFilter.between(weekStart, start),
                ),
            )[StepsRecord.COUNT_TOTAL]?.let { Math.round(it / 7.0) }
        } else null

        // Averaged over the sleep sessions just read, not over today.
        val heart = if (HealthPermission.getReadPermission(HeartRateRecord::class) in granted && sleep.isNotEmpty()) {
            client.aggregate(
                AggregateRequest(
                    setOf(HeartRateRecord.BPM_AVG),
                    TimeRangeFilter.between(sleep.minOf { it.startTime }, sleep.maxOf { it.endTime }),
                ),
            )[HeartRateRecord.BPM_AVG]
        } else null

        return HealthReading(
            sleepMinutes = summary.sleepMin,
            steps = steps,
            bpm = heart,
            deepMinutes = summary.deepMin,
            remMinutes = summary.remMin,
            steps7dAvg = stepsWeek,
        )
    }

    /**
     * Maps Health Connect stage codes to SleepKind. The three awake or out-of-bed codes all become
     * AWAKE. Any other code becomes UNSTAGED, the same as a session with no stages.
     */
    private fun kindOf(stage: Int): SleepKind = when (stage) {
        SleepSessionRecord.STAGE_TYPE_DEEP -> SleepKind.DEEP
        SleepSessionRecord.STAGE_TYPE_REM -> SleepKind.REM
        SleepSessionRecord.STAGE_TYPE_LIGHT -> SleepKind.LIGHT
        SleepSessionRecord.STAGE_TYPE_AWAKE, SleepSessionRecord.STAGE_TYPE_OUT_OF_BED,
        SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED -> SleepKind.AWAKE
        else -> SleepKind.UNSTAGED
    }
}
