/*
 * Plays RiverActivity through real touch events on its root view, with the choreographer paused
 * and frames set to 16 ms. Each frame runs only when pass() moves the looper's clock by one frame.
 * The test follows one run from READY through swim, jump, dive and back, and lets obstacles scroll
 * until one hits. It then checks that a tap right after the hit is ignored, while one after the
 * dead zone starts a fresh run with the score reset.
 */
package lol.vibeoverflow.gramochi.watch

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class RiverActivityTest {
    @Before
    fun frames() {
        // Frames come at the display's pace, every 16 ms.
        ShadowChoreographer.setPaused(true)
        // pass counts time in whole frames of this length.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    /** Runs the game for [ms], a frame at a time. */
    private fun pass(ms: Long) = repeat((ms / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /**
     * Sends one event of the given action at (100, 100), with down and event times both now; a tap
     * is a DOWN followed by an UP.
     */
    private fun RiverActivity.touch(action: Int) {
        val now = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100f, 100f, 0))
    }

    @Test
    fun touchesPlayARunUntilAHitAndATapAfterTheDeadZoneRestarts() {
        val game = Robolectric.buildActivity(RiverActivity::class.java).setup().get()
        val river = game.river
        assertEquals(River.State.READY, river.state)
        game.touch(MotionEvent.ACTION_DOWN)
        game.touch(MotionEvent.ACTION_UP)
        // 50 ms is three whole frames (48 ms), enough for the run to start and show the swim.
        pass(50)
        assertEquals(River.State.RUN, river.state)
        assertEquals("swim", game.shownMove)

        // A quick tap jumps.
        game.touch(MotionEvent.ACTION_DOWN)
        // Held about 50 ms, well short of a dive, so the release jumps.
        pass(50)
        game.touch(MotionEvent.ACTION_UP)
        pass(50)
        assertEquals("jump", game.shownMove)
        // y below 0 means the swimmer has risen above its resting line.
        assertTrue(river.y < 0)
        // A second lets the jump land before the hold.
        pass(1000)
        // A hold dives, until it is let go.
        game.touch(MotionEvent.ACTION_DOWN)
        // 300 ms is 18 frames (288 ms), long enough for the hold to turn into a dive.
        pass(300)
        assertEquals("dive", game.shownMove)
        assertTrue(river.diving)
        game.touch(MotionEvent.ACTION_UP)
        // After the release the dive ends and swimming shows again.
        pass(500)
        assertEquals("swim", game.shownMove)

        // Obstacles come and scroll left, until one is hit.
        var seen = false
        // Each 100 ms step (6 frames) compares the first obstacle's x before and after. The
        // comparison runs only while that same obstacle is still in obs, since it can leave
        // between steps.
        while (river.state == River.State.RUN) {
            val before = river.obs.firstOrNull()?.let { it to it.x }
            pass(100)
            if (before != null && before.first in river.obs) seen = seen || before.first.x < before.second
        }
        assertTrue(seen)
        // The loop stops only when the run does, and that must be a hit that shows "hit" and
        // scored above 0.
        assertEquals(River.State.OVER, river.state)
        assertEquals("hit", game.shownMove)
        assertTrue(river.score > 0)

        game.touch(MotionEvent.ACTION_DOWN)
        game.touch(MotionEvent.ACTION_UP)
        // A tap right after the hit falls in the dead zone and is ignored.
        assertEquals(River.State.OVER, river.state)
        // 600 ms is 37 frames (592 ms), past the dead zone.
        pass(600)
        game.touch(MotionEvent.ACTION_DOWN)
        game.touch(MotionEvent.ACTION_UP)
        assertEquals(River.State.RUN, river.state)
        // The new run starts with its score back at 0.
        assertEquals(0, river.score)
    }
}
