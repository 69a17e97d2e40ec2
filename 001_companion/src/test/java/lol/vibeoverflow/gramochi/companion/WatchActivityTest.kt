package lol.vibeoverflow.gramochi.companion

import android.content.Context
import android.os.Looper
import android.widget.TextView
import android.view.View
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Watch

@RunWith(RobolectricTestRunner::class)
class WatchActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var watch: Watch
    /**
     * Written to filesDir as day.json; the watch must receive it unchanged.
     */
    private val day = """{"v":1,"date":"2026-12-17","source":"health-connect","sleep_min":420}"""

    @Before
    fun fresh() {
        // Services.watch is shared across the process. Clearing it makes each screen build its own
        // installer, and each test gets a fresh Watch.
        Services.watch = null
        watch = Watch()
    }

    @After
    fun done() {
        // Cleared afterwards too, so an installer left by this class can't reach other test
        // classes.
        Services.watch = null
    }

    private fun screen() = Robolectric.buildActivity(WatchActivity::class.java).setup().get()

    private fun WatchActivity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    private fun WatchActivity.status() = findViewById<TextView>(R.id.watch_status).text.toString()

    /** Taps, then lets the background work finish and post back. */
    private fun WatchActivity.tapAndWait(id: Int): String {
        findViewById<View>(id).performClick()
        // Up to 1000 rounds of idling and 10 ms sleeps, about ten seconds, for the job to post its
        // reply.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            // These three prefixes are the screen's final replies; any other text is treated as
            // still in progress.
            if (status().startsWith("could not") || status().startsWith("installed") || status().startsWith("sent")) return status()
            Thread.sleep(10)
        }
        throw AssertionError("no reply: " + status())
    }

    private fun WatchActivity.fill(code: String = watch.code) {
        // Both addresses point at this Watch's ports, and the code defaults to the one it expects.
        type(R.id.watch_connect_address, "127.0.0.1:${watch.connectPort()}")
        type(R.id.watch_pair_address, "127.0.0.1:${watch.pairingPort()}")
        type(R.id.watch_pair_code, code)
    }

    @Test
    fun putItOnMyWatchPairsInstallsBothChoosesTheFaceAndStartsThePet() {
        // A day must already be stored for the install to hand it to the pet.
        File(app.filesDir, "day.json").writeText(day)
        val first = screen()
        // send_day stays hidden until a watch has been paired.
        assertEquals(View.GONE, first.findViewById<View>(R.id.send_day).visibility)
        first.fill()
        // startsWith because the reply goes on past the part about the face.
        assertTrue(first.tapAndWait(R.id.install_watch).startsWith("installed on the watch, with its face"))
        assertEquals(setOf("lol.vibeoverflow.gramochi.watch", "lol.vibeoverflow.gramochi.face"), watch.installed)
        assertEquals("lol.vibeoverflow.gramochi.face", watch.face)
        // The pet received the day exactly as stored.
        assertEquals(day, watch.day)

        // The next visit offers to send today again, to the paired watch.
        val next = screen()
        // The first install saved PAIRED, so this new screen shows send_day.
        assertEquals(View.VISIBLE, next.findViewById<View>(R.id.send_day).visibility)
        // Cleared so the check below proves the day came from this send, not from the install.
        watch.day = null
        // Only the connect address is typed; sending to a paired watch needs no code or pairing
        // address.
        next.type(R.id.watch_connect_address, "127.0.0.1:${watch.connectPort()}")
        assertEquals("sent today to the watch", next.tapAndWait(R.id.send_day))
        assertEquals(day, watch.day)
    }

    @Test
    fun theFieldsAreCheckedBeforeAnythingIsSent() {
        // The checks run in order: connect address, then a six-digit code, then the pairing
        // address. Each stops the tap with its own message before any network work.
        val screen = screen()
        screen.findViewById<View>(R.id.install_watch).performClick()
        assertEquals("Type the watch's address, the IP:port under Wireless debugging.", screen.status())
        screen.type(R.id.watch_connect_address, "127.0.0.1:1")
        screen.type(R.id.watch_pair_code, "12345")
        screen.findViewById<View>(R.id.install_watch).performClick()
        // Five digits fail the length check even with the address set.
        assertEquals("The pairing code is 6 digits.", screen.status())
        screen.type(R.id.watch_pair_code, "123456")
        screen.findViewById<View>(R.id.install_watch).performClick()
        assertEquals("Type the pairing address too, the IP:port beside the code.", screen.status())
        // send_day checks for a stored day first and refuses without day.json.
        screen.findViewById<View>(R.id.send_day).performClick()
        assertEquals("No day read yet: open the pet and connect your health first.", screen.status())
        // None of the refused taps reached the watch.
        assertTrue(watch.installed.isEmpty())
    }

    @Test
    fun aWrongCodeAndAnUnpairedWatchAreRefused() {
        val screen = screen()
        // Picks a code that is sure to differ from the Watch's own.
        screen.fill(if (watch.code == "000000") "111111" else "000000")
        assertEquals("could not put it on the watch: the watch refused the pairing code", screen.tapAndWait(R.id.install_watch))
        // With the code empty, pairing is skipped and the screen goes straight to connecting,
        // which the unpaired watch refuses.
        screen.type(R.id.watch_pair_code, "")
        assertEquals(
            "could not put it on the watch: the watch did not accept the connection (pair it first, with the code)",
            screen.tapAndWait(R.id.install_watch),
        )
        assertTrue(watch.installed.isEmpty())
        // Neither refusal marks the watch as paired.
        assertTrue(!app.getSharedPreferences("watch", Context.MODE_PRIVATE).getBoolean(WatchActivity.PAIRED, false))
    }
}
