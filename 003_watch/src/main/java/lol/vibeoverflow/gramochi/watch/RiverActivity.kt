package lol.vibeoverflow.gramochi.watch

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import kotlin.math.min

/** The River game. Lottie animations are pure picture; the [River] engine moves
 *  them. One animation view per move sits between a back and a front
 *  [RiverView]. */
class RiverActivity : Activity() {
    internal lateinit var river: River
    internal lateinit var root: FrameLayout
    private lateinit var back: RiverView
    private lateinit var front: RiverView
    /** One View per move, pre-loaded as composition + played/paused in place. */
    private val views = HashMap<String, LottieAnimationView>()
    /** The move whose animation is currently shown. */
    internal var shownMove = ""; private set

    private var seenSeq = -1
    private var running = false
    private var last = 0L // nanos

    private val frame = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // A callback already queued before onPause still fires once, and this check drops it.
            if (!running) return
            tick(frameTimeNanos)
            // Choreographer callbacks fire once, so each frame posts the next.
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    internal fun tick(frameTimeNanos: Long) {
        // The first frame after a resume steps zero time. Gaps are capped at 50 ms, so a 200 ms
        // stall advances only 0.05 s and cannot jump the man past an obstacle.
        val dt = if (last == 0L) 0.0 else min((frameTimeNanos - last) / 1_000_000_000.0, 0.05)
        last = frameTimeNanos
        river.step(dt)
        sync()
    }

    companion object {
        const val TAG = "River"
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Keep the screen on while playing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val json = assets.open("river/manifest.json").bufferedReader().use { it.readText() }
        val man = Manifest.parse(json)
        river = River(man, (Math.random() * Int.MAX_VALUE).toInt()) // real seed per launch
        // Size to the screen the watch grants us (round, square, rect).
        val dm = resources.displayMetrics
        // This is a first fit from the display metrics. The layout listener refits once the root
        // has a real size.
        river.layout(dm.widthPixels.toFloat(), dm.heightPixels.toFloat())

        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val params = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // Back board below the move animations, front board above them.
        back = RiverView(this, river, false)
        front = RiverView(this, river, true)
        // Add order sets the drawing order: back board, then move animations, then front board.
        root.addView(back, params)

        // Load every move. Visibility decides which is on screen.
        for (name in man.files) {
            val v = LottieAnimationView(this).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                // Hidden until its move plays; touches go to the root.
                visibility = View.INVISIBLE
                isClickable = false
                // Looping moves repeat forever; one-shots play once.
                repeatCount = if (name in man.once) 0 else LottieDrawable.INFINITE
            }
            try {
                // If loading fails, the error is logged and the view is kept with no composition.
                val comp = LottieCompositionFactory.fromAssetSync(this, "river/$name.json", "river/$name").value
                if (comp != null) {
                    v.setComposition(comp)
                }
            } catch (e: Exception) {
                Log.e(TAG, "move $name", e)
            }
            // Re-applied once the composition is set.
            v.repeatCount = if (name in man.once) 0 else LottieDrawable.INFINITE
            views[name] = v
            // Every animation gets the sprite's square, so swaps are seamless.
            root.addView(v, FrameLayout.LayoutParams(river.S.toInt(), river.S.toInt()))
        }
        root.addView(front, params)
        root.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> river.press()
                // CANCEL counts as a release so held cannot stay stuck on.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> river.release()
            }
            // Consuming ACTION_DOWN is needed to receive the matching UP.
            true
        }

        // Re-fit the game whenever the root's size changes.
        root.addOnLayoutChangeListener { _, l, t, r, b, _, _, _, _ ->
            val vw = r - l; val vh = b - t
            if (vw > 0 && vh > 0) relayout(vw, vh)
        }

        setContentView(root)
        sync()
    }

    /** Relayout the game to the visible content size and resize every animation. */
    private fun relayout(w: Int, h: Int) {
        // The early return skips refitting and resizing every animation when a layout pass leaves
        // the size unchanged.
        if (w.toDouble() == river.W && h.toDouble() == river.H) return // no change
        river.layout(w.toFloat(), h.toFloat())
        for (v in views.values) {
            v.layoutParams = FrameLayout.LayoutParams(river.S.toInt(), river.S.toInt())
        }
        sync()
    }

    override fun onResume() {
        super.onResume()
        running = true
        // Clearing last keeps the paused interval from being counted as one frame.
        last = 0L
        views[shownMove]?.resumeAnimation()
        Choreographer.getInstance().postFrameCallback(frame)
    }

    override fun onPause() {
        running = false
        Choreographer.getInstance().removeFrameCallback(frame)
        for (v in views.values) v.pauseAnimation()
        super.onPause()
    }

    /** Shows the Lottie for the engine's move, places it at the man, and redraws both boards. */
    private fun sync() {
        // Comparing moveSeq instead of the move name also catches a restarted one-shot of the same
        // move.
        if (river.moveSeq != seenSeq) {
            seenSeq = river.moveSeq
            // On the first sync shownMove is empty, so nothing is hidden.
            views[shownMove]?.apply { pauseAnimation(); visibility = View.INVISIBLE }
            shownMove = river.move
            views[shownMove]?.apply {
                visibility = View.VISIBLE
                progress = 0f // restart from the first frame
                playAnimation()
            }
        }
        views[shownMove]?.apply {
            translationX = river.X0.toFloat()                          // man x
            translationY = (river.top0() + river.y).toFloat()          // man top, tracking jumps and dives
        }
        back.invalidate(); front.invalidate()
    }
}
