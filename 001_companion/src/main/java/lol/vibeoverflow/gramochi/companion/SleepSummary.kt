package lol.vibeoverflow.gramochi.companion

/** What a piece of a night was; UNSTAGED when the record has no stages. */
enum class SleepKind { UNSTAGED, DEEP, REM, LIGHT, AWAKE }

/** One piece of a sleep session: its kind and whole minutes. */
data class SleepPart(val kind: SleepKind, val minutes: Int)

/** The night's totals, each null when the parts can't tell it. */
class SleepSummary(val sleepMin: Int?, val deepMin: Int?, val remMin: Int?) {
    companion object {
        /**
         * Sums every session's parts: sleep is all but AWAKE (null with no parts); deep and REM
         * are their own kinds' sums, null when no part carries a stage.
         */
        fun of(sessions: List<List<SleepPart>>): SleepSummary {
            val parts = sessions.flatten()
            val staged = parts.any { it.kind != SleepKind.UNSTAGED }
            fun sum(kind: SleepKind) = if (staged) parts.filter { it.kind == kind }.sumOf { it.minutes } else null
            return SleepSummary(
                if (parts.isEmpty()) null else parts.filter { it.kind != SleepKind.AWAKE }.sumOf { it.minutes },
                sum(SleepKind.DEEP),
                sum(SleepKind.REM),
            )
        }
    }
}
