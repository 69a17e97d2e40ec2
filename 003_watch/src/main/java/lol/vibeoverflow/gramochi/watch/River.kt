package lol.vibeoverflow.gramochi.watch

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * The endless-river game.
 *
 * Frame-rate independent: acceleration ramps with elapsed time, not ticks.
 * Coordinates are pixels in the watch's round screen; the man sprite's source
 * size is scaled to a fixed fraction of the screen so the run reads the same
 * on every watch. Movement is driven entirely by touch: hold to dive,
 * otherwise tap to jump.
 */
class River(val man: Manifest, val seed: Int) {
    enum class State { READY, RUN, OVER }

    // Move names are strings from the manifest; the engine looks them up only
    // through the manifest's data maps (box, once).

    var state = State.READY; private set
    var move = "idle"; private set
    /// Increments whenever a move is (re)started, so the view knows to switch
    /// or restart its animation.
    var moveSeq = 0; private set
    var runs = 0; private set
    var score = 0; private set

    var dist = 0.0; private set
    var speed = 0.0; private set
    var t = 0.0; private set

    /// Vertical offset from the waterline (< 0 = airborne, > 0 = diving).
    var y = 0.0; private set
    var diving = false; private set
    var held = false; private set

    var obs: List<Obstacle> = emptyList(); private set

    // Layout — fitted to the screen when the view attaches (layout()).
    var W = 454.0; var H = 454.0
    var S = 113.0          // man sprite edge; K = S / source width; WL = waterline from top
    var K = S / man.w
    var WL = 281.0
    var X0 = 0.0           // man draw x (kept at ~30% from the left)
    // Tuning — pixel physics, so pacing is frame-rate independent.
    // Hold to dive for as long as you keep touching.
    private val g get() = 2 * S / (0.4 * 0.4)

    fun layout(w: Float, h: Float) {
        W = w.toDouble(); H = h.toDouble()
        // S is the larger of 60 px and the smallest of 28% of the width, 26% of the height and 230
        // px. On a 454×454 screen that is min(127.1, 118.0, 230), so 118.0.
        S = maxOf(60.0, minOf(W * 0.28, H * 0.26, 230.0))
        K = S / man.w
        // The waterline sits 62% of the way down and is rounded to a whole pixel; 454 × 0.62 =
        // 281.48 gives 281.
        WL = (H * 0.62).roundToLong().toDouble()
        X0 = (W * 0.30 - S / 2).roundToLong().toDouble()
    }

    // Clock + randomness
    private var clock = 0.0 // real seconds (touch-hold timing)
    private var nextAt = 0.0
    private var pressAt = 0.0
    private var vy = 0.0
    private var r: () -> Double = rng(seed)
    private var lastHit = -10.0

    /** Switch to a move; repeating a looping move is a no-op, repeating a one-shot restarts it. */
    private fun play(m: String) {
        // Comparing names alone would never restart a one-shot like "jump", so once moves fall
        // through and bump moveSeq again.
        if (move == m && m !in man.once) return
        move = m; moveSeq++
    }

    private fun reset() {
        // Each run reseeds with a 7919 stride, so runs in one launch get different but
        // reproducible obstacle sequences.
        r = rng(seed + runs * 7919)
        score = 0; dist = 0.0; t = 0.0; y = 0.0; vy = 0.0; obs = emptyList()
        // The first obstacle spawns after 1.6 seconds of travel at the starting speed.
        speed = S * 3.2; nextAt = speed * 1.6
        diving = false; held = false
        state = State.RUN
        play("swim")
    }

    private fun jump() {
        if (state != State.RUN || y < -1 || diving) return
        // With g = 12.5·S per second², a launch speed of √(2·g·S) peaks exactly one sprite height
        // up, about 0.4 s after takeoff.
        vy = -sqrt(2 * g * S); play("jump")
    }

    // Touch: a quick tap jumps; holding past HOLD_S dives; release stops a dive.
    fun press() {
        when (state) {
            State.READY -> reset()
            // 0.5s dead zone so a stray tap can't instantly restart.
            State.OVER -> if (clock - lastHit > 0.5) reset()
            State.RUN -> { held = true; pressAt = clock }
        }
    }

    fun release() {
        if (state != State.RUN || !held) { held = false; return }
        held = false
        if (diving) { diving = false; return }
        if (clock - pressAt < HOLD_S) jump() // a quick tap jumps
    }

    // ── Hitboxes (pure) ─────────────────────────────────────────────────────

    /** Man hitbox from the manifest box of the current move, in screen coords — [x1,y1,x2,y2]. */
    fun box(): DoubleArray {
        val b = man.box[move] ?: man.box.getValue("swim")
        val bx = X0; val by = top0() + y
        // Trim 14% of the box width off each side.
        val pad = (b[2] - b[0]) * K * 0.14
        // Trim 10% of the box height off the top; the bottom is raised a little
        // and clamped just below the waterline.
        return doubleArrayOf(
            bx + b[0] * K + pad, by + b[1] * K + (b[3] - b[1]) * K * 0.10,
            bx + b[2] * K - pad, minOf(by + b[3] * K - S * 0.12, WL + S * 0.05)
        )
    }

    /** How deep the swimming sprite sits below the waterline (24% of the swim box height). */
    private fun sink() = (man.box.getValue("swim")[3] - man.box.getValue("swim")[1]) * K * 0.24
    /** Sprite top when swimming at the waterline. */
    fun top0(): Double = WL + sink() - man.box.getValue("swim")[3] * K

    /** Obstacle hitbox: logs float on the waterline; branches hang from the top, trimmed 10% each side. */
    fun obox(o: Obstacle): DoubleArray =
        if (o.kind == "log")
            doubleArrayOf(o.x, WL - o.h * 0.5, o.x + o.w, WL + o.h * 0.5)
        else doubleArrayOf(o.x + o.w * 0.1, 0.0, o.x + o.w * 0.9, o.bottom)

    // ── Spawning ────────────────────────────────────────────────────────────

    private fun spawn(at: Double) {
        // The list is copied and reassigned, so obs is replaced rather than grown in place.
        val list = obs.toMutableList()
        // The very first obstacle of the first run is always a log; after that,
        // past nine sprite lengths, branches appear 38% of the time.
        if (list.size + runs > 0 && dist > S * 3 * 3 && r() < 0.38) {
            val w = S * (0.5 + r() * 0.35)
            list.add(Obstacle("branch", at, w, 0.0, WL - S * 0.30, r() * 6))
            obs = list
            return
        }
        list.add(Obstacle("log", at, S * (0.45 + r() * 0.4), S * 0.26, 0.0, 0.0))
        obs = list
    }

    /**
     * The test uses strict comparisons, so boxes that only share an edge do not collide.
     */
    private fun over(a: DoubleArray, b: DoubleArray) =
        a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1]

    // ── Frame step ──────────────────────────────────────────────────────────

    fun step(dt: Double) {
        // The clock also runs in READY and OVER, which lets the restart dead zone expire.
        t += dt; clock += dt
        if (state != State.RUN) return
        // Speed rises by 0.05·S per second from 3.2·S and caps at 7.5·S after about 86 s.
        speed = minOf(7.5 * S, speed + S * 0.05 * dt)
        val dx = speed * dt; dist += dx
        // Score counts half sprite-lengths travelled.
        score = floor(dist / S * 2).toInt()

        // Holding past HOLD_S: in the air it pushes down, on the water it dives.
        if (held && clock - pressAt >= HOLD_S && !diving) {
            // A held touch in the air cancels any upward speed and adds a small downward push
            // every frame.
            if (y < -1) vy = max(vy, 0.0) + g * 0.04 else { diving = true; play("dive") }
        }
        if (vy != 0.0 || y < 0) {
            // Holding triples as a 2.2× gravity multiplier, so a held jump falls faster.
            vy += g * (if (held) 2.2 else 1.0) * dt; y += vy * dt
            if (y >= 0) { y = 0.0; vy = 0.0; if (held && clock - pressAt >= HOLD_S) { diving = true; play("dive") } else play("swim") }
        } else {
            val want = if (diving) S * 0.36 else 0.0
            // This eases toward the target depth at 14 per second and snaps once within 0.5 px. At
            // 60 fps each frame closes about 23% of the gap.
            y += (want - y) * minOf(1.0, 14 * dt); if (abs(y - want) < 0.5) y = want
            if (!diving && move == "dive") play("swim")
        }

        for (o in obs) o.x -= dx
        // Obstacles are dropped only after they are more than one sprite length past the left
        // edge.
        obs = obs.filter { it.x + it.w > -S }
        nextAt -= dx
        // The next gap is 0.95–2.05 seconds of travel at the current speed, plus 1.2 sprite
        // lengths.
        if (nextAt <= 0) { spawn(W + S * 0.2); nextAt = speed * (0.95 + r() * 1.1) + S * 1.2 }

        val mb = box()
        // The first overlap ends the run, so only one hit is recorded per frame.
        for (o in obs) if (over(mb, obox(o))) { hit(); break }
    }

    private fun hit() { state = State.OVER; lastHit = clock; runs++; play("hit") }

    companion object {
        /** A quick touch-and-release jumps; holding past this dives instead. */
        const val HOLD_S = 0.17

        // ── Seeded RNG ──────────────────────────────────────────────────────
        fun rngNext(state: IntArray): Double {
            // Int arithmetic wraps on overflow, and the state advances by a fixed step on every
            // call.
            state[0] += 0x6d2b79f5
            var n = state[0]
            n = (n xor (n ushr 15)) * (n or 1)
            n = n xor ((n + ((n xor (n ushr 7)) * (n or 61))))
            n = n xor (n ushr 14)
            // The 32 bits are read as unsigned and divided by 2³², giving a value in [0, 1).
            return (n.toLong() and 0xFFFFFFFFL).toDouble() / 4294967296.0
        }

        fun rng(seed: Int): () -> Double {
            // The one-element array is captured by the lambda, so each generator keeps its own
            // state.
            val state = intArrayOf(seed)
            return { rngNext(state) }
        }
    }
}
