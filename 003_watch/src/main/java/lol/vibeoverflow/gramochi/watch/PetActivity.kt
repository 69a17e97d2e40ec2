package lol.vibeoverflow.gramochi.watch

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable

import java.util.zip.GZIPInputStream

import org.json.JSONObject

/**
 * The pet screen. With a copy pack, the grab, the zoom and the timed
 * moves play the pack's clips around its idle loop, timed by [Copies];
 * without one, the bundled idle loop plays alone.
 */
class PetActivity : Activity() {

    private lateinit var idleView: LottieAnimationView
    private lateinit var moveView: LottieAnimationView

    /**
     * Generation counter: every delayed step captures it and does nothing once it has changed, so
     * bumping it cancels the work already posted.
     */
    private var seq = 0
    /**
     * True while a grab, zoom or move owns the screen. whenFree checks it again every 2 s until it
     * is false.
     */
    private var busy = false
    private val handler = Handler(Looper.getMainLooper())
    private var started = false

    /** Where the zoom must land, in the move clips' 512x512 canvas,
     *  from manifest.json. */
    private var phoneAt = floatArrayOf(256f, 250f)
    private var holdMs = 1500L

    private var copies: Copies? = null
    private var state: Copies.State? = null
    private var variant: Copies.Variant? = null

    /** Parsed compositions, each file is read once. */
    private val cache = HashMap<String, LottieComposition?>()

    /** Every clip and step, in the order they happened. */
    internal val events = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        idleView = LottieAnimationView(this).apply {
            id = R.id.pet
            scaleType = ImageView.ScaleType.FIT_CENTER
            // intro bumps seq, so a tap drops the pending stretch and coffee, and loop = false
            // does not post them again.
            setOnClickListener { if (variant != null) intro(loop = false) }
        }
        moveView = LottieAnimationView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            visibility = View.INVISIBLE
            isClickable = false
        }
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val stage = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(idleView, params)
            // Added second, so move clips draw over the idle loop.
            addView(moveView, params)
        }
        setContentView(stage)

        // With copy assets, the reactions are driven by the pack; if
        // there are none, or the manifest is missing, the bundled idle
        // loop stays alone.
        try {
            copies = Copies.fromAssets(assets)
            readManifest()
        } catch (e: Exception) {
            Log.w(TAG, "no copy assets, the old idle loop stays", e)
            copies = null
        }
        takeDay(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Before onStart the new day is only kept, and onStart plays it.
        if (takeDay(intent) && started) start()
    }

    override fun onStart() {
        super.onStart()
        started = true
        start()
    }

    override fun onStop() {
        started = false
        // Pending callbacks are removed. One that is already running sees the changed seq and
        // stops.
        seq++
        handler.removeCallbacksAndMessages(null)
        super.onStop()
    }

    /**
     * Keeps the day from the intent's "day" extra if it is usable, then
     * picks the state and variant from the kept day. Bad input never
     * clears the day that worked. Returns whether a new day was taken.
     */
    private fun takeDay(i: Intent?): Boolean {
        var taken = false
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val fresh = i?.getStringExtra("day")
        if (fresh != null) {
            try {
                // The result is dropped: the call only checks the day. With a pack, the pack must
                // accept it; without one, it only has to parse.
                copies?.state(JSONObject(fresh)) ?: JSONObject(fresh)
                prefs.edit().putString("day", fresh).apply()
                taken = true
            } catch (e: Exception) {
                Log.e(TAG, "the day in the intent is not usable, keeping the old one", e)
            }
        }
        // Without a pack, state and variant stay null, which leads start to the fallback.
        val c = copies ?: return taken
        val stored = prefs.getString("day", null)
        val day = try {
            // With no day kept, or a garbled one, the state comes from an empty day.
            stored?.let(::JSONObject) ?: JSONObject()
        } catch (e: Exception) {
            Log.e(TAG, "the kept day is garbled", e)
            JSONObject()
        }
        val s = c.state(day)
        state = s
        variant = c.variant(s)
        return taken
    }

    private fun readManifest() {
        val m = assets.open("copy/manifest.json").bufferedReader().use { it.readText() }.let(::JSONObject)
        m.optJSONArray("phone_at")?.let {
            phoneAt = floatArrayOf(it.getDouble(0).toFloat(), it.getDouble(1).toFloat())
        }
        val fps = m.optDouble("fr", 60.0)
        // At the default 60 fps, a hold_frame of 90 gives 1500 ms.
        if (m.has("hold_frame")) holdMs = (m.getDouble("hold_frame") / fps * 1000).toLong()
    }

    private fun load(name: String): LottieComposition? = cache.getOrPut(name) {
        try {
            LottieCompositionFactory.fromAssetSync(this, "copy/$name.json", "copy/$name").value
        } catch (e: Exception) {
            Log.e(TAG, "move $name", e)
            null
        }
    }

    private fun start() {
        seq++
        handler.removeCallbacksAndMessages(null)
        busy = false
        // Both the idle loop and the grab must load, or the bundled loop plays.
        if (variant == null || load(variant!!.idle) == null || load(variant!!.grab) == null) {
            // No copy pack, or it does not load: the bundled idle loop.
            fallback()
            return
        }
        intro(loop = true)
    }

    /** The bundled idle loop, for when there is no usable copy pack. */
    private fun fallback() {
        val result = LottieCompositionFactory.fromJsonInputStreamSync(
            GZIPInputStream(assets.open("utya-idle.tgs")), "utya-idle",
        )
        // A failed bundled loop throws, because nothing else is left to show.
        val c = result.value ?: throw IllegalStateException("the pet's loop did not load", result.exception)
        idleView.setComposition(c)
        idleView.repeatCount = LottieDrawable.INFINITE
        idleView.alpha = 1f
        idleView.playAnimation()
    }

    /**
     * The tap: the grab holds the phone up for [holdMs], then the zoom
     * hands over to the idle loop. [loop] says whether the timed moves
     * are scheduled after that.
     */
    private fun intro(loop: Boolean) {
        val v = variant ?: return
        val my = ++seq
        handler.removeCallbacksAndMessages(null)
        busy = true

        idleView.animate().cancel()
        moveView.animate().cancel()
        // The idle loop stays hidden and paused under the grab, and zoom fades it back in.
        idleView.alpha = 0f
        idleView.pauseAnimation()
        showMove(v.grab, holdFrame = true)

        handler.postDelayed({ if (my == seq) zoom(my, loop) }, holdMs)
    }

    private fun showMove(name: String, holdFrame: Boolean = false) {
        events += name
        val c = load(name) ?: return
        moveView.animate().cancel()
        moveView.scaleX = 1f
        moveView.scaleY = 1f
        moveView.alpha = 1f
        moveView.visibility = View.VISIBLE
        moveView.setComposition(c)
        moveView.repeatCount = 0
        // With a 1500 ms hold at 30 fps, playback stops at frame 45, capped at the clip's end, and
        // the last frame stays on screen.
        if (holdFrame) moveView.setMaxFrame((holdMs * c.frameRate / 1000f).coerceAtMost(c.endFrame).toInt())
        else moveView.setMaxFrame(c.endFrame.toInt())
        moveView.progress = 0f
        moveView.playAnimation()
    }

    /**
     * The zoom: the held move clip scales by [ZOOM] around phone_at and
     * fades out, while the idle loop fades in underneath.
     */
    private fun zoom(my: Int, loop: Boolean) {
        val v = variant ?: return
        events += "zoom"
        val w = moveView.width.toFloat()
        val h = moveView.height.toFloat()
        val k = minOf(w, h) / 512f
        // The canvas is letterboxed by FIT_CENTER. For a 400x600 view, k = 0.78125, so pivotX = 0
        // + 256*k = 200 and pivotY = 100 + 250*k ≈ 295.3. Before layout, the pivot falls back to
        // 0.
        moveView.pivotX = if (w > 0) (w - 512f * k) / 2f + phoneAt[0] * k else 0f
        moveView.pivotY = if (h > 0) (h - 512f * k) / 2f + phoneAt[1] * k else 0f
        // The held frame stays frozen while it scales.
        moveView.pauseAnimation()

        moveView.animate().scaleX(ZOOM).scaleY(ZOOM).alpha(0f).setDuration(ZOOM_MS).start()
        startIdle(v)
        idleView.animate().alpha(1f).setDuration(ZOOM_MS).start()
        handler.postDelayed({
            if (my != seq) return@postDelayed
            moveView.visibility = View.INVISIBLE
            busy = false
            if (loop) scheduleMoves()
        }, ZOOM_MS)
    }

    private fun startIdle(v: Copies.Variant) {
        events += v.idle
        val c = load(v.idle) ?: return
        idleView.setComposition(c)
        idleView.repeatCount = LottieDrawable.INFINITE
        idleView.playAnimation()
    }

    /**
     * A move clip over the idle loop: the idle loop is hidden while the
     * move plays and shown again after it.
     */
    private fun playMove(name: String) {
        val v = variant ?: return
        val c = load(name) ?: return
        // The current seq is used, not a new one, so a move does not cancel the coffee loop that
        // started it.
        val my = seq
        busy = true
        idleView.alpha = 0f
        showMove(name)
        handler.postDelayed({
            if (my != seq) return@postDelayed // something else cancelled it meanwhile
            moveView.visibility = View.INVISIBLE
            idleView.alpha = 1f
            events += v.idle
            busy = false
        }, c.duration.toLong())
    }

    /**
     * The stretch once and the coffee on repeat, each waiting for a
     * free screen.
     */
    private fun scheduleMoves() {
        val v = variant ?: return
        val s = state ?: return
        val my = seq
        v.stretch?.let { move ->
            whenFree(my, STRETCH_AFTER_MS) { playMove(move) }
        }
        v.coffee?.let { move ->
            val every = s.coffeeEveryMin!! * 60_000L
            lateinit var again: () -> Unit
            again = {
                playMove(move)
                handler.postDelayed({ whenFree(my, 0, again) }, every)
            }
            whenFree(my, COFFEE_AFTER_MS, again)
        }
    }

    private fun whenFree(my: Int, delayMs: Long, action: () -> Unit) {
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (my != seq) return // a restart cancelled it
                if (busy) handler.postDelayed(this, 2_000)
                else action()
            }
        }, delayMs)
    }

    companion object {
        const val TAG = "GramochiPet"
        const val PREFS = "gramochi"
        const val COFFEE_AFTER_MS = 15_000L
        const val STRETCH_AFTER_MS = 5_000L
        const val ZOOM = 6f
        const val ZOOM_MS = 600L
    }
}
