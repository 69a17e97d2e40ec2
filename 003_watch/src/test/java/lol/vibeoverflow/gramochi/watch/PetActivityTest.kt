/*
 * Runs PetActivity on a day JSON and follows the clip names it records in events. Each timed move
 * is reached by advancing the main looper's clock. The expected names are computed with Copies
 * from the app's own assets, so the tests check timing and order rather than the table's contents.
 * A custom AssetManager shadow hides the copy table to show that the screen still has an animation
 * when the pack can't be read.
 */
package lol.vibeoverflow.gramochi.watch

import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.os.Looper
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import java.io.FileNotFoundException
import java.io.InputStream
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowArscAssetManager14
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@RunWith(RobolectricTestRunner::class)
class PetActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    // A short night (anxious: coffee every 8 min) on a busy day (a stretch).
    private val day = """{"v":1,"sleep_min":240,"steps_7d_avg":9000,"steps_today":15000,"resting_bpm":60}"""

    /**
     * Moves the main looper's clock ahead by ms, running every callback that falls due on the way.
     */
    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * state turns the day JSON into a state, and variant names the clips for it.
     */
    private fun variant(day: String) = Copies.fromAssets(app.assets).let { it.variant(it.state(JSONObject(day))) }

    @Test
    fun theDayPlaysTheGrabTheZoomAndItsIdleThenTheTimedMoves() {
        val v = variant(day)
        // 240 min of sleep gives anxiety level a2 and the coffee clip, and 15000 steps today earn
        // the stretch. b0 and h0 come from the 9000 average and 60 bpm.
        assertEquals(Copies.Variant("idle-a2-b0-h0", "coffee-a2-b0", "stretch-b0", "grab-b0"), v)
        val pet = Robolectric.buildActivity(PetActivity::class.java, Intent().putExtra("day", day)).setup().get()
        // At setup only the grab has played; the rest of the intro waits on the clock.
        assertEquals(listOf(v.grab), pet.events)
        pass(1500)
        // 1.5 s in, the zoom and then the idle follow.
        assertEquals(listOf(v.grab, "zoom", v.idle), pet.events)
        // The stretch 5 s after the zoom, the coffee at 15 s, then every 8 minutes.
        pass(600 + 5000)
        // At 7.1 s the stretch, due 5 s after the zoom, is the latest clip.
        assertEquals(v.stretch, pet.events.last())
        pass(2000)
        // Two seconds later the stretch has returned to idle.
        assertEquals(v.idle, pet.events.last())
        pass(10_000)
        // By 17.1 s the coffee due at 15 s has played and returned to idle; drop(3) skips the
        // intro's grab, zoom and idle.
        assertEquals(listOf(v.stretch, v.idle, v.coffee, v.idle), pet.events.drop(3))
        pass(8 * 60_000L)
        // Eight minutes on, a second coffee is the last clip that isn't the idle.
        assertEquals(v.coffee, pet.events.last { it != v.idle })
        assertEquals(2, pet.events.count { it == v.coffee })

        // A tap replays the intro, without the timed moves.
        pet.events.clear()
        // A tap on the pet view restarts the intro.
        pet.findViewById<View>(R.id.pet).performClick()
        pass(1500 + 600 + 20_000)
        // Over 22.1 s only grab, zoom and idle come back; the tap doesn't reschedule the stretch
        // or coffee.
        assertEquals(listOf(v.grab, "zoom", v.idle), pet.events)
    }

    @Test
    fun aBadDayNeverClearsTheKeptOne() {
        // The first intent's day is stored under "day" in the PREFS preferences.
        val controller = Robolectric.buildActivity(PetActivity::class.java, Intent().putExtra("day", day)).setup()
        // A second intent whose day can't be parsed.
        controller.newIntent(Intent().putExtra("day", "{not json"))
        // The stored day is still the first one; the bad text never replaced it.
        assertEquals(day, app.getSharedPreferences(PetActivity.PREFS, Context.MODE_PRIVATE).getString("day", null))
        controller.get().events.clear()
        pass(1600)
        // The idle the screen reaches is still the kept day's variant.
        assertEquals(variant(day).idle, controller.get().events.last())
    }

    /** A watch app whose copy pack is not there: its table is missing. */
    @Implements(AssetManager::class)
    class NoCopyPack : ShadowArscAssetManager14() {
        /**
         * The AssetManager being shadowed, needed to call the real open for every other file.
         */
        @RealObject
        lateinit var assets: AssetManager

        @Implementation
        fun open(fileName: String, accessMode: Int): InputStream {
            // Only table.json fails, as if the watch app had no copy pack.
            if (fileName == "table.json") throw FileNotFoundException(fileName)
            // Every other asset opens through the real AssetManager.open via the @Direct
            // reflector, so the bundled animation still loads.
            return reflector(Opener::class.java, assets).open(fileName, accessMode)
        }

        @ForType(AssetManager::class)
        interface Opener {
            @Direct
            fun open(fileName: String, accessMode: Int): InputStream
        }
    }

    @Test
    @Config(shadows = [NoCopyPack::class])
    fun withoutACopyPackTheBundledLoopPlays() {
        // The same day as the other tests, but with the table unreadable.
        val pet = Robolectric.buildActivity(PetActivity::class.java, Intent().putExtra("day", day)).setup().get()
        val idle = pet.findViewById<LottieAnimationView>(R.id.pet)
        // Only the bundled loop reaches the screen without a clip of the pack.
        assertTrue(pet.events.isEmpty())
        // No clip name was recorded, yet the LottieAnimationView has a composition.
        assertTrue(idle.composition != null)
    }
}
