/*
 * Tests the pet's and the game's pure rules on the real table.json and river manifest. Both are
 * read by relative path, so the test must run from the module's directory. Copies turns a day into
 * a state (known readings, anxiety, jiggle, coffee, stretch) and a Variant of clip names. River is
 * stepped by hand in seconds, with press and release standing in for touches and a seed passed to
 * each new game.
 */
package lol.vibeoverflow.gramochi.watch

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the pet and the game rest on, with the watch's own table and river. */
class RulesTest {
    /**
     * Resolved against the working directory's src/main/assets.
     */
    private val copies = Copies(JSONObject(File("src/main/assets/table.json").readText()))
    private val man = Manifest.parse(File("src/main/assets/river/manifest.json").readText())

    private fun state(day: String) = copies.state(JSONObject(day))

    @Test
    fun theCurveInterpolatesBetweenItsPointsAndHoldsItsEnds() {
        val points = JSONArray("[[0, 10], [10, 20], [20, 0]]")
        // With points (0,10), (10,20) and (20,0), x=5 is halfway from 10 to 20, giving 15, and
        // x=15 is halfway from 20 to 0, giving 10. Below 0 the curve holds 10 and past 20 it holds
        // 0.
        assertEquals(listOf(10.0, 10.0, 15.0, 10.0, 0.0), listOf(-5.0, 0.0, 5.0, 15.0, 99.0).map { Copies.curve(points, it) })
    }

    @Test
    fun readingsThatCannotBeTrustedAreDroppedAndAnxietyFallsBackToItsDefault() {
        // 2000 min of sleep is dropped, along with deep_min as a string and the null rem_min.
        // mood, date and v aren't readings, which leaves only resting_bpm and steps_today.
        val s = state("""{"v":1,"date":"2026-12-17","sleep_min":2000,"deep_min":"60","rem_min":null,"mood":3,"steps_today":5000,"resting_bpm":60}""")
        assertEquals(listOf("resting_bpm", "steps_today"), s.known)
        // With no sleep left, anxiety takes its default 0.3, jiggle is also 0.3, and there is no
        // coffee.
        assertEquals(0.3, s.anxiety, 0.0)
        assertEquals(0.3, s.jiggle, 0.0)
        assertNull(s.coffeeEveryMin)
    }

    @Test
    fun sleepAndItsStagesMakeTheAnxietyAndCoffeeComesOnlyFromItsThreshold() {
        val calm = state("""{"sleep_min":420}""")
        // 420 min gives 0.4, too low for coffee.
        assertEquals(0.4, calm.anxiety, 1e-9)
        assertNull(calm.coffeeEveryMin)
        // 480 min with plenty of deep and REM sleep lowers anxiety to 0.1.
        assertEquals(0.1, state("""{"sleep_min":480,"deep_min":100,"rem_min":140}""").anxiety, 1e-9)
        val tired = state("""{"sleep_min":240}""")
        // 240 min gives 0.9, enough for coffee every 8 minutes.
        assertEquals(0.9, tired.anxiety, 1e-9)
        assertEquals(8, tired.coffeeEveryMin)
    }

    @Test
    fun theStretchComesFromEitherReadingElseItsDefault() {
        // Long sleep alone earns the stretch.
        assertTrue(state("""{"sleep_min":600}""").stretch)
        // 12000 steps earn it with short sleep and 11999 don't, so the threshold counts 12000
        // itself.
        assertTrue(state("""{"sleep_min":300,"steps_today":12000}""").stretch)
        assertFalse(state("""{"sleep_min":300,"steps_today":11999}""").stretch)
        // With no readings the stretch defaults to false.
        assertFalse(state("{}").stretch)
    }

    @Test
    fun levelsCountTheEdgesReached() {
        assertEquals(
            Copies.Variant("idle-a1-b1-h0", null, null, "grab-b1"),
            copies.variant(state("""{"sleep_min":420}""")),
        )
        // copy replaces only the anxiety, so the step average and heart rate set the b and h
        // levels while the anxiety edge is set by hand.
        val edges = state("""{"sleep_min":420,"steps_7d_avg":10000,"resting_bpm":100}""").copy(anxiety = 0.66)
        // 0.66 reaches the a2 edge, a 10000 step average gives b0 and 100 bpm gives h1.
        assertEquals("idle-a2-b0-h1", copies.variant(edges).idle)
        // Just under the edge, 0.6599 stays at a1: an edge counts as soon as it is reached.
        assertEquals("idle-a1-b0-h1", copies.variant(edges.copy(anxiety = 0.6599)).idle)
    }

    /**
     * A press and release on a new River start its first run.
     */
    private fun running(seed: Int = 7) = River(man, seed).apply { press(); release() }

    @Test
    fun aQuickTapJumpsAndAHoldPastHoldSDives() {
        val quick = running()
        quick.press()
        // Held just under HOLD_S, the release jumps.
        quick.step(River.HOLD_S - 0.01)
        quick.release()
        assertEquals("jump", quick.move)
        val hold = running()
        hold.press()
        // Held for exactly HOLD_S, the move is already a dive before the release.
        hold.step(River.HOLD_S)
        assertEquals("dive", hold.move)
        hold.release()
        // Releasing ends the dive.
        assertFalse(hold.diving)
    }

    @Test
    fun theFirstObstacleOfTheFirstRunIsALogAndItScrollsLeft() {
        // For each of 20 seeds, the first obstacle of the first run is a log.
        for (seed in 1..20) {
            val river = running(seed)
            // Steps 16 ms at a time until the first obstacle appears.
            while (river.obs.isEmpty()) river.step(0.016)
            assertEquals("log", river.obs[0].kind)
            val x = river.obs[0].x
            river.step(0.016)
            // One more step moves it left.
            assertTrue(river.obs[0].x < x)
        }
    }

    @Test
    fun anOverlapEndsTheRunAndOnlyATapAfterTheDeadZoneRestartsIt() {
        val river = running()
        // Steps until the run ends.
        while (river.state == River.State.RUN) river.step(0.016)
        val b = river.box()
        // Boxes are [left, top, right, bottom]. A strict overlap on both axes with some obstacle
        // shows that the run ended on a hit.
        assertTrue(river.obs.map(river::obox).any { o -> b[0] < o[2] && b[2] > o[0] && b[1] < o[3] && b[3] > o[1] })
        assertEquals("hit", river.move)
        // runs counts the runs started, one so far.
        assertEquals(1, river.runs)
        river.step(0.4)
        river.press()
        // 0.4 s after the hit, a press is ignored.
        assertEquals(River.State.OVER, river.state)
        river.step(0.2)
        river.press()
        // 0.6 s after the hit in all, a press starts a new run.
        assertEquals(River.State.RUN, river.state)
    }
}
