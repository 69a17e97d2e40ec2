/*
 * Drives the day screen under Robolectric. Each test prepares Health Connect records or a
 * HealthSource in Services.health, then builds DayActivity and taps its buttons. It then reads
 * back the text lines, the stored day.json, the pet page's URL and the object the page sees as
 * GramochiCompanion. Health replies arrive asynchronously, so tests pump the main looper through
 * until() instead of asserting right after a tap. Permission prompts are answered by granting
 * through HealthConnectStandIn and then calling onRequestPermissionsResult by hand, so the grant
 * and the result the activity receives agree.
 */
package lol.vibeoverflow.gramochi.companion

import android.content.Intent
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import lol.vibeoverflow.gramochi.watch.RiverActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import standin.HealthConnectStandIn

@RunWith(RobolectricTestRunner::class)
class DayActivityTest {
    /**
     * The Robolectric application: day.json is read back from its filesDir, and
     * HealthConnectStandIn is installed and granted against it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Start of today in the device's zone. Every record time is an offset from it, so a night from
     * two hours before to a minute after counts as last night whatever day the test runs.
     */
    private val midnight: Instant = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()

    @Before
    fun fresh() {
        // Services.health is process-wide. Clearing it stops a HealthSource set by one test (see
        // aReadFailureShowsOnTheSleepLine) from reaching the next, so the activity makes its own.
        Services.health = null
    }

    /**
     * Minutes from midnight, negative for the evening before: at(-120) is two hours before
     * midnight.
     */
    private fun at(minutes: Long): Instant = midnight.plus(Duration.ofMinutes(minutes))

    private fun insert(vararg records: Record) {
        // Records go in through HealthConnectClient.getOrCreate, so HealthConnectStandIn.install
        // must come first for a client to exist for app.
        HealthConnectStandIn.install(app)
        runBlocking { HealthConnectClient.getOrCreate(app).insertRecords(records.toList()) }
    }

    /**
     * EXTRA_OWN sets the own flag in the pet page's query (own=1 when true). setup() runs create,
     * start and resume.
     */
    private fun start(own: Boolean = false): ActivityController<DayActivity> =
        Robolectric.buildActivity(DayActivity::class.java, Intent().putExtra(DayActivity.EXTRA_OWN, own)).setup()

    /** Runs the main looper until [done] holds; the library answers from its own threads. */
    private fun until(done: () -> Boolean) {
        // At most 500 rounds of idling the main looper and sleeping 10 ms, about five seconds,
        // before failing with "timed out".
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun DayActivity.line(id: Int) = findViewById<TextView>(id).text.toString()

    private fun DayActivity.url() = shadowOf(findViewById<WebView>(R.id.pet)).lastLoadedUrl

    /**
     * Reads what the activity last requested and grants only the listed permissions. It then
     * reports matching results, so a re-read sees the same grant the callback describes.
     */
    private fun DayActivity.answer(granted: List<String>) {
        val asked = shadowOf(this).lastRequestedPermission
        HealthConnectStandIn.grant(this, granted)
        // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED, one per requested
        // permission in the order asked.
        val results = asked.requestedPermissions.map { if (it in granted) 0 else -1 }.toIntArray()
        onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results)
    }

    @Test
    fun petScreenLoadsThePageAndShowsItsFailure() {
        val day = start(own = true).get()
        // With own=true the query carries own=1. No health is connected yet, so the sleep line
        // keeps its starting text.
        assertEquals("https://tele.pet.example/?src=companion&own=1", day.url())
        assertEquals("sleep: not connected yet", day.line(R.id.sleep_line))
        assertEquals("play Sloppy Bird", day.line(R.id.play_river))
        val web = day.findViewById<WebView>(R.id.pet)
        // A hand-made main-frame GET for the page the activity loaded, so the WebViewClient sees
        // the failure as the page's own.
        val request = object : WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse(day.url())
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // Calls the activity's WebViewClient directly, as WebView would after a failed host
        // lookup. The status line must carry the error's description after its prefix.
        shadowOf(web).webViewClient.onReceivedError(web, request, error)
        assertEquals("the pet page did not load: net::ERR_NAME_NOT_RESOLVED", day.line(R.id.pet_status))
    }

    @Test
    fun withoutHealthConnectTheSleepLineSaysSoAndTheStoreOpens() {
        // Nothing is installed and Services.health is null, so the tap must both explain this on
        // the sleep line and launch the store page for Health Connect.
        val day = start().get()
        day.findViewById<TextView>(R.id.connect_health).performClick()
        // The message is set by the tap's asynchronous work, so the test waits for it.
        until { day.line(R.id.sleep_line).startsWith("Health Connect") }
        assertEquals("Health Connect is not on this phone yet. Install it, then tap again.", day.line(R.id.sleep_line))
        assertEquals("market://details?id=com.google.android.apps.healthdata", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun connectingReadsTodayIntoTheLinesTheStoreAndThePage() {
        // The night is 50 min light, 30 deep, 30 REM and 11 awake, so sleep is 50+30+30 = 110 and
        // deep is 30. Steps are 4200 today and 35000 three days back. Heart samples of 58 and 52
        // lie inside the night; the 90 sample comes before the night begins.
        insert(
            SleepSessionRecord(
                at(-120), null, at(1), null, Metadata.manualEntry(),
                stages = listOf(
                    SleepSessionRecord.Stage(at(-120), at(-70), SleepSessionRecord.STAGE_TYPE_LIGHT),
                    SleepSessionRecord.Stage(at(-70), at(-40), SleepSessionRecord.STAGE_TYPE_DEEP),
                    SleepSessionRecord.Stage(at(-40), at(-10), SleepSessionRecord.STAGE_TYPE_REM),
                    SleepSessionRecord.Stage(at(-10), at(1), SleepSessionRecord.STAGE_TYPE_AWAKE),
                ),
            ),
            StepsRecord(midnight, null, midnight.plusSeconds(1), null, 4200, Metadata.manualEntry()),
            StepsRecord(at(-3 * 1440), null, at(-3 * 1440 + 10), null, 35000, Metadata.manualEntry()),
            HeartRateRecord(
                at(-120), null, at(1), null,
                listOf(HeartRateRecord.Sample(at(-30), 58), HeartRateRecord.Sample(at(-20), 52)),
                Metadata.manualEntry(),
            ),
            // Before the night, so not in its average.
            HeartRateRecord(at(-300), null, at(-190), null, listOf(HeartRateRecord.Sample(at(-200), 90)), Metadata.manualEntry()),
        )
        val day = start(own = true).get()
        day.findViewById<TextView>(R.id.connect_health).performClick()
        // The click starts the request asynchronously, so wait until Robolectric has recorded one
        // before answering it.
        until { shadowOf(day).lastRequestedPermission != null }
        // The request covers the whole HEALTH_PERMISSIONS set.
        assertEquals(HEALTH_PERMISSIONS, shadowOf(day).lastRequestedPermission.requestedPermissions.toSet())
        day.answer(HEALTH_PERMISSIONS.toList())
        // Waits on the heart line changing. The checks below take the sleep and steps lines as set
        // by then.
        until { day.line(R.id.heart_line) != "heart rate: not connected yet" }

        assertEquals("sleep: 110 min last night", day.line(R.id.sleep_line))
        assertEquals("steps: 4200 today", day.line(R.id.steps_line))
        assertEquals("heart rate: 55 bpm", day.line(R.id.heart_line))
        val stored = File(app.filesDir, "day.json").readText()
        val json = JSONObject(stored)
        assertEquals(110, json.getInt("sleep_min"))
        assertEquals(30, json.getInt("deep_min"))
        // 5000 is the 35000 from three days back spread over seven days. Adding today's 4200 would
        // give 5600, so today's steps stay out of this average.
        assertEquals(5000, json.getInt("steps_7d_avg"))
        // The mean of the two in-night samples, (58 + 52) / 2 = 55.
        assertEquals(55, json.getInt("resting_bpm"))
        // After a read the page switches to copy.html, keeping src and own in the query.
        assertEquals("https://tele.pet.example/copy.html?src=companion&own=1", day.url())
        // The page's day() is the stored JSON.
        val bridge = shadowOf(day.findViewById<WebView>(R.id.pet)).getJavascriptInterface("GramochiCompanion") as GramochiBridge
        // The bridge's day() must equal the file's text exactly.
        assertEquals(stored, bridge.day())
    }

    @Test
    fun aPartialGrantAsksForAllThreeAndLeavesTheOthersUnconnected() {
        // Only READ_STEPS is granted before the activity starts, so the read it makes at start
        // fills the steps line alone.
        insert(StepsRecord(midnight, null, midnight.plusSeconds(1), null, 10, Metadata.manualEntry()))
        HealthConnectStandIn.grant(app, listOf("android.permission.health.READ_STEPS"))
        val day = start().get()
        // No click is needed here: the read runs at start with whatever is already granted.
        until { day.line(R.id.steps_line) == "steps: 10 today" }
        assertEquals("sleep: not connected yet", day.line(R.id.sleep_line))
        assertEquals("heart rate: not connected yet", day.line(R.id.heart_line))
        // Asking again requests all of HEALTH_PERMISSIONS, not just the two still missing.
        day.findViewById<TextView>(R.id.connect_health).performClick()
        until { shadowOf(day).lastRequestedPermission != null }
        assertEquals(HEALTH_PERMISSIONS, shadowOf(day).lastRequestedPermission.requestedPermissions.toSet())
    }

    @Test
    fun withNothingRecordedEachLineSaysSo() {
        // Installed and fully granted but with no records, so each line must use its own empty
        // wording instead of the not-connected one.
        HealthConnectStandIn.install(app)
        HealthConnectStandIn.grant(app, HEALTH_PERMISSIONS)
        val day = start().get()
        until { day.line(R.id.heart_line) != "heart rate: not connected yet" }
        assertEquals("sleep: no night found yet", day.line(R.id.sleep_line))
        assertEquals("steps: none yet today", day.line(R.id.steps_line))
        assertEquals("heart rate: no reading yet", day.line(R.id.heart_line))
    }

    @Test
    fun aReadFailureShowsOnTheSleepLine() {
        // A source that reports itself available and fully granted but throws on read, so the
        // failure path runs with no Health Connect client at all.
        Services.health = object : HealthSource {
            override suspend fun granted() = HEALTH_PERMISSIONS
            override suspend fun read(): HealthReading = throw IllegalStateException("Service not available")
            override fun status() = HealthStatus.AVAILABLE
        }
        val day = start().get()
        until { day.line(R.id.sleep_line) != "sleep: not connected yet" }
        // The exception's message follows "health: " on the sleep line, and a failed read writes
        // no day.json.
        assertEquals("health: Service not available", day.line(R.id.sleep_line))
        assertTrue(!File(app.filesDir, "day.json").exists())
    }

    @Test
    fun theGameButtonStartsTheRiverGame() {
        val day = start(own = true).get()
        // The button must start RiverActivity from the watch module, by its class name.
        day.findViewById<TextView>(R.id.play_river).performClick()
        val started = shadowOf(day).nextStartedActivity
        assertEquals(RiverActivity::class.java.name, started.component!!.className)
        // The game reads its river/ assets from the phone app's own; frames come at the display's pace.
        ShadowChoreographer.setPaused(true)
        // Builds the river game from the intent the button produced. Setup must leave it running
        // rather than finishing.
        val river = Robolectric.buildActivity(RiverActivity::class.java, started).setup().get()
        assertTrue(!river.isFinishing)
    }
}
