/*
 * Checks the pure rules under the phone's jobs, with no Android screen: SleepSummary totals, the
 * clamping and JSON shape of Day, the shell quoting of WatchCommand, and the order of adb calls in
 * runInstall with its replies. runInstall is driven through a small AdbShell that answers by
 * substring and records every service string it receives. A test can therefore check both the
 * outcome and how many calls were made before it stopped.
 */
package lol.vibeoverflow.gramochi.companion

import java.io.IOException
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the phone's jobs rest on. */
class RulesTest {
    @Test
    fun sleepSummarySumsAllSessionsAndTellsWhatItCannotKnow() {
        // Sleep is 100 + 40 + 30 + 20 = 190, leaving out the 15 awake minutes. The UNSTAGED 20
        // still counts toward sleep while other parts are staged.
        val staged = SleepSummary.of(
            listOf(
                listOf(SleepPart(SleepKind.LIGHT, 100), SleepPart(SleepKind.DEEP, 40), SleepPart(SleepKind.AWAKE, 15)),
                listOf(SleepPart(SleepKind.REM, 30), SleepPart(SleepKind.UNSTAGED, 20)),
            ),
        )
        assertEquals(listOf(190, 40, 30), listOf(staged.sleepMin, staged.deepMin, staged.remMin))
        // With only UNSTAGED parts, sleep is their 480 but deep and REM are null, not 0, since
        // nothing tells how the night split.
        val unstaged = SleepSummary.of(listOf(listOf(SleepPart(SleepKind.UNSTAGED, 480))))
        assertEquals(listOf(480, null, null), listOf(unstaged.sleepMin, unstaged.deepMin, unstaged.remMin))
        // No sessions at all leave every total null.
        val none = SleepSummary.of(emptyList())
        assertEquals(listOf(null, null, null), listOf(none.sleepMin, none.deepMin, none.remMin))
    }

    @Test
    fun dayClampsEachValueAndWritesMissingOnesAsNull() {
        // Every input lies outside its range; clamping gives 1200→960, 600→480, -5→0, 90000→60000
        // and 20→30.
        val day = Day.from(
            HealthReading(sleepMinutes = 1200, steps = -5, bpm = 20, deepMinutes = 600, remMinutes = null, steps7dAvg = 90_000),
            LocalDate.of(2026, 12, 17),
        )
        val json = JSONObject(day.toJson())
        assertEquals(960, json.getInt("sleep_min"))
        assertEquals(480, json.getInt("deep_min"))
        assertEquals(0, json.getInt("steps_today"))
        assertEquals(60_000, json.getInt("steps_7d_avg"))
        assertEquals(30, json.getInt("resting_bpm"))
        // A missing value is still written, as an explicit null. This includes exercise_min, which
        // HealthReading is not given here.
        assertTrue(json.has("rem_min") && json.isNull("rem_min"))
        assertTrue(json.has("exercise_min") && json.isNull("exercise_min"))
        assertEquals("2026-12-17", json.getString("date"))
        // The format version written is 1.
        assertEquals(1, json.getInt("v"))
    }

    @Test
    fun theDayStaysOneShellWordWhateverItsQuotes() {
        // A day holding a single quote, the case plain single-quoting would split.
        val day = """{"n":"it's"}"""
        val command = WatchCommand.startPet(day)
        // The inner quote becomes '\'' (close the quoted run, an escaped quote, reopen), so the
        // whole day stays one shell word.
        assertEquals("""am start -n lol.vibeoverflow.gramochi.watch/.PetActivity --es day '{"n":"it'\''s"}'""", command)
        // As a shell reads it.
        val shell = ProcessBuilder("sh", "-c", "printf %s " + command.substringAfter("--es day ")).start()
        // sh runs printf %s on the quoted part; the bytes printed must equal the JSON given.
        assertEquals(day, shell.inputStream.readBytes().decodeToString())
        // With no day, the command is just the start of PET with no --es extra.
        assertEquals("am start -n ${WatchCommand.PET}", WatchCommand.startPet())
    }

    /**
     * Keys are tried in the map's insertion order and the first one contained in the service wins.
     * A service that no key matches throws NoSuchElementException from first.
     */
    private class Shell(val answers: Map<String, String>) : AdbShell {
        val asked = ArrayList<String>()
        override fun exec(service: String, payload: ByteArray?): String {
            asked += service
            return answers.entries.first { service.contains(it.key) }.value
        }
    }

    @Test
    fun aFailedFaceIsToldAndAFailedStartThrows() {
        // The pet bytes are 3 long and the face's 2, so "-S 3" matches the pet install and "-S 2"
        // the face install. The face failing doesn't stop the pet from being started.
        val faceFails = Shell(mapOf("-S 3" to "Success", "-S 2" to "Failure [INSTALL_FAILED_OLDER_SDK]", "am start" to "Starting"))
        val reply = runInstall(faceFails, ByteArray(3), ByteArray(2), "{}") {}
        assertEquals(
            "the pet is on the watch, the face did not install (it needs Wear OS 4 or later): Failure [INSTALL_FAILED_OLDER_SDK]",
            reply,
        )
        // Pet install, face install and am start make three calls.
        assertEquals(3, faceFails.asked.size)

        val petFails = Shell(mapOf("install" to "Failure [INSTALL_PARSE_FAILED_NOT_APK]"))
        // When the pet install fails, runInstall throws with the watch's reply and makes no
        // further call.
        val e = assertThrows(IOException::class.java) { runInstall(petFails, ByteArray(3), ByteArray(2), "{}") {} }
        assertEquals("the watch said: Failure [INSTALL_PARSE_FAILED_NOT_APK]", e.message)
        assertEquals(1, petFails.asked.size)

        val startFails = Shell(mapOf("install" to "Success", "am start" to "Error: Activity class does not exist."))
        // No face is given, so no face install happens. A start reply that isn't a success throws,
        // and no broadcast follows it.
        assertThrows(IOException::class.java) { runInstall(startFails, ByteArray(3), null, "{}") {} }
        assertNull(startFails.asked.firstOrNull { it.contains("broadcast") })
    }
}
