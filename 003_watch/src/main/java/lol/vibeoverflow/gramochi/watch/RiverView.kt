/*
 * Draws one layer of a river game scene onto a View, reading all game state from a shared River
 * object on each onDraw call. The back layer paints the sky, two parallax hills, the bank and
 * water, clouds, ripple lines and the obstacles. The front layer, chosen by the constructor flag,
 * paints a translucent water surface, waves, the score and a prompt that depends on the game
 * state. Both layers reuse a single Paint, RectF and Path, so each step sets its own colour and
 * style and then clears any shader, stroke style or shadow it added.
 */
package lol.vibeoverflow.gramochi.watch

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View
import kotlin.math.sin

class RiverView(ctx: Context, private val r: River, private val front: Boolean) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val path = Path()
    /**
     * The offset is unwrapped and grows across frames. Each hill scales it by par, and the clouds
     * scale it by 0.08.
     */
    private var hills = 0.0
    /**
     * This holds r.t as of the previous back draw. Because it starts at 0, the first dt equals the
     * whole of r.t.
     */
    private var lastT = 0.0

    override fun onDraw(c: Canvas) {
        val W = width.toFloat(); val H = height.toFloat()
        val s = r.S.toFloat(); val wl = r.WL.toFloat()
        if (front) { drawFront(c, W, H, s, wl); return }
        // -------- BACK: sky + rolling hills + water + clouds + obstacles
        val dt = r.t - lastT; lastT = r.t
        // Hills keep drifting at s * 0.4 when not running. The offset is not wrapped, since no one
        // period fits both hills and clouds: a wrap would make them jump.
        hills += (if (r.state == River.State.RUN) r.speed else s * 0.4) * dt * 0.15
        // sky
        paint.shader = LinearGradient(0f, 0f, 0f, H, intArrayOf(0xFFBFE8FF.toInt(), 0xFFE9F7FF.toInt(), 0xFFBFE8FF.toInt()), floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, W, H, paint); paint.shader = null
        // hills: far and near, slow parallax
        for ((col, amp, base, par) in listOf(HILL1, HILL2)) {
            paint.color = col; path.reset(); path.moveTo(0f, wl)
            var x = 0f
            // The ridge is sampled every 20 px up to W + 20, so the last segment runs past the
            // right edge.
            while (x <= W + 20) { val a = (x + hills * par) / (s * 2.2)
                // A product of two sines is at most 1 in magnitude, so the factor stays within
                // -0.2 to 1.0. For HILL1 with H = 400, y ranges from wl - 112 to wl - 64.
                val y = wl - H * base + (H * amp) * (0.4 - 0.6 * sin(a) * sin(a * 0.53 + 1))
                path.lineTo(x, y.toFloat()); x += 20f }
            path.lineTo(W, wl); path.close(); c.drawPath(path, paint)
        }
        // water (sandy bank + water below the line)
        paint.color = 0xFFE9D7A4.toInt(); c.drawRect(0f, wl - s * 0.12f, W, wl, paint)
        // The water starts 2 px above wl so it overlaps the bottom of the bank.
        paint.color = 0xFF5FB8E8.toInt(); c.drawRect(0f, wl - 2f, W, H, paint)
        // clouds
        paint.color = 0xE6FFFFFF.toInt()
        for (i in 0..3) {
            val x = (((i * 0.31 + 0.07) * (W + 3 * s) - hills * 0.08) % (W + 3 * s))
            val xx = if (x < 0) x + (W + 3 * s) else x
            // Shifting by 1.5s lets a cloud leave the screen fully before it wraps around.
            val cx = (xx - s * 1.5).toFloat()
            // i*7%3 yields 0, 1, 2, 0, which places the clouds at 0.08, 0.15, 0.22 and 0.08 of H,
            // plus 40 px.
            val y = (H * ((i * 7 % 3) * 0.07 + 0.08) + 40).toFloat()
            rect.set(cx - s * 0.5f, y - s * 0.16f, cx + s * 0.5f, y + s * 0.16f); c.drawOval(rect, paint)
            val x2 = cx + s * 0.2f
            rect.set(x2 - s * 0.28f, y - s * 0.10f - s * 0.18f, x2 + s * 0.28f, y - s * 0.10f + s * 0.18f); c.drawOval(rect, paint)
        }
        // water ripple lines scrolling with the distance
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f; paint.color = 0x8CFFFFFF.toInt()
        // Taking the distance modulo the dash spacing s*1.3 keeps the dashes tracking r.dist
        // without a visible jump.
        val scroll = (r.dist % (s * 1.3)).toFloat()
        for (i in 0..3) {
            // The four rows are spaced (H - wl)/4.5 apart below the waterline, starting 16 px
            // under it.
            val y = wl + 16 + (H - wl) * i / 4.5f
            var x = -scroll + i * s * 0.4f
            while (x < W) { c.drawLine(x, y, x + s * 0.3f, y, paint); x += s * 1.3f }
        }
        paint.style = Paint.Style.FILL
        // obstacles
        for (o in r.obs) {
            // Any kind other than "log" is drawn as a stem hanging from above the top edge, ending
            // in leaves at o.bottom.
            if (o.kind == "log") {
                // Elements 0, 1 and 3 of the box are used as left, top and bottom. A corner radius
                // of half the height gives the log fully rounded ends.
                val b = r.obox(o); val lx = b[0].toFloat(); val ly = b[1].toFloat(); val lh = (b[3] - b[1]).toFloat(); val rx = lh / 2
                rect.set(lx, ly, o.w.toFloat() + lx, ly + lh); paint.color = 0xFF8A5A2B.toInt(); c.drawRoundRect(rect, rx, rx, paint)
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f; paint.color = 0xFF5E3B1A.toInt(); c.drawRoundRect(rect, rx, rx, paint); paint.style = Paint.Style.FILL
                val ex = o.w.toFloat() + lx - rx * 0.6f
                // The end disc is centred at mid-height, 1.1rx wide and 1.7rx tall.
                paint.color = 0xFFD9A86C.toInt(); rect.set(ex - rx * 0.55f, ly + rx - rx * 0.85f, ex + rx * 0.55f, ly + rx + rx * 0.85f); c.drawOval(rect, paint)
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f; paint.color = 0xFFA8743C.toInt()
                val ry = ly + lh * 0.4f; c.drawLine(lx + rx, ry, lx + o.w.toFloat() * 0.6f, ry, paint)
                paint.style = Paint.Style.FILL
            } else {
                // The sway swings ±3 px, and each obstacle's o.sway phase keeps them from moving
                // in step.
                val sway = (sin(r.t * 2 + o.sway) * 3).toFloat(); val bx = (o.x + o.w / 2.0).toFloat(); val gy = o.bottom.toFloat()
                paint.style = Paint.Style.STROKE; paint.strokeWidth = s * 0.11f; paint.strokeCap = Paint.Cap.ROUND; paint.color = 0xFF6B4423.toInt()
                path.reset(); path.moveTo(bx - o.w.toFloat() * 0.3f, -10f); path.quadTo(bx + sway, gy * 0.5f, bx + sway, gy - s * 0.12f); c.drawPath(path, paint)
                paint.style = Paint.Style.FILL; paint.color = 0xFF3F9E5A.toInt()
                for (l in LEAVES) { c.drawCircle(bx + sway + l.dx * o.w.toFloat(), gy - s * 0.12f + l.dy * s, l.rr * s * 0.9f, paint) }
                paint.color = 0xFF2F7F46.toInt(); c.drawCircle(bx + sway, gy - s * 0.1f, s * 0.12f, paint)
            }
        }
    }

    private fun drawFront(c: Canvas, W: Float, H: Float, s: Float, wl: Float) {
        // surface
        paint.shader = LinearGradient(0f, wl, 0f, H, intArrayOf(0x9E2E96D6.toInt(), 0xE11662A0.toInt()), floatArrayOf(0f, 0.7f), Shader.TileMode.CLAMP)
        c.drawRect(0f, wl, W, H, paint); paint.shader = null
        // scrolling waves
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f; paint.color = 0xF2E8F8FF.toInt()
        // off cycles through 0 to 24 once per unit of r.t. Starting one arc further left keeps the
        // left edge covered.
        val off = ((r.t * 24) % 24).toFloat()
        var x = -off - 24f
        // A sweep from 180° through 180° draws only the upper half of each oval, forming a crest.
        while (x < W) { rect.set(x, wl - 6, x + 24f, wl + 6); c.drawArc(rect, 180f, 180f, false, paint); x += 24f }
        paint.style = Paint.Style.FILL
        // score
        paint.color = 0xFFFFFFFF.toInt(); paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paint.textAlign = Paint.Align.CENTER; paint.textSize = s * 0.42f
        // The shadow applies to both the score and the prompt, and it is cleared at the end so the
        // next frame's surface and waves are drawn without it.
        paint.setShadowLayer(4f, 0f, 2f, 0xFF17324A.toInt())
        c.drawText(r.score.toString(), W / 2, H * 0.17f, paint)
        paint.textSize = s * 0.20f
        // In RUN, and in any other state, no prompt is shown.
        when (r.state) {
            River.State.READY -> c.drawText("tap to swim", W / 2, wl + (H - wl) * 0.5f, paint)
            River.State.OVER -> c.drawText("tap again", W / 2, wl + (H - wl) * 0.5f, paint)
            else -> {}
        }
        paint.clearShadowLayer()
    }

    private data class Leaf(val dx: Float, val dy: Float, val rr: Float)
    /**
     * amp and base are fractions of the view height. par scales the drift, so HILL2 moves faster
     * than HILL1.
     */
    private data class Hill(val col: Int, val amp: Double, val base: Double, val par: Double)
    companion object {
        private val HILL1 = Hill(0xFFA9DCB6.toInt(), 0.10, 0.26, 0.4)
        private val HILL2 = Hill(0xFF7CC795.toInt(), 0.07, 0.15, 0.7)
        /**
         * dx is scaled by the obstacle width, while dy and rr are scaled by s.
         */
        private val LEAVES = listOf(Leaf(-0.32f, -0.16f, 0.20f), Leaf(0.30f, -0.12f, 0.20f), Leaf(0f, 0f, 0.24f), Leaf(-0.18f, 0.02f, 0.16f), Leaf(0.20f, 0.04f, 0.16f))
    }
}
