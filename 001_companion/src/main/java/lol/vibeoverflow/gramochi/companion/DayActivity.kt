/*
 * Hosts the pet web page above three health summary lines and three buttons, and keeps both in
 * step with what a HealthSource reports. onCreate builds every view in code, reads the own flag
 * from the launching intent and makes the first page load. Each onResume calls refresh, which
 * reads health, saves the day through DayStore, reloads the page through showPet only when the
 * saved file's presence has changed, and rewrites the three lines. The connect button checks
 * availability and permissions, then either refreshes or asks for permissions; the permission
 * result also leads to refresh.
 */
package lol.vibeoverflow.gramochi.companion

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.lifecycleScope

import java.time.LocalDate

import kotlinx.coroutines.launch

import lol.vibeoverflow.gramochi.watch.RiverActivity

class DayActivity : ComponentActivity() {

    /**
     * Created on first use, once the activity has a context; the JavaScript bridge and refresh
     * share this one instance, so what refresh writes is the file the bridge was given.
     */
    private val dayStore: DayStore by lazy { DayStore(applicationContext) }

    /**
     * The health source in use: the shared one from [Services] when it is
     * set, else one built here once and kept for reuse.
     */
    private var healthSource: HealthSource? = null
    /**
     * Services.health is checked on every call, so if it is set after a local source was built, it
     * takes over from then on.
     */
    private fun health(): HealthSource =
        Services.health ?: healthSource ?: HealthConnectSource(applicationContext).also { healthSource = it }

    /** Asks for the health permissions, then reads again. */
    private val askHealth = registerForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { refresh() }

    /**
     * These views are assigned in onCreate; refresh and onConnectTap use them and run only after
     * that, from onResume, a tap or the permission result.
     */
    private lateinit var sleepLine: TextView
    private lateinit var stepsLine: TextView
    private lateinit var heartLine: TextView
    private lateinit var petView: WebView
    private lateinit var petStatus: TextView
    /**
     * Defaults to false and is set from the launching intent; it goes into the page URL and is
     * passed on to the river game.
     */
    private var own = false

    // Whether the pet page was last loaded for a saved day (copy.html).
    // Null before the first load.
    private var loadedCopy: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Converts dp to pixels and truncates, e.g. at density 2.75, dp(16) = 44.
        fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(INK)
            // Initial padding only; once insets arrive the listener replaces it with the same
            // values plus each system bar's inset.
            setPadding(dp(16), dp(8), dp(16), dp(16))
            // Keep the controls clear of the system bars when the activity
            // draws edge-to-edge.
            setOnApplyWindowInsetsListener { v, insets ->
                v.setPadding(
                    dp(16) + insets.systemWindowInsetLeft,
                    dp(8) + insets.systemWindowInsetTop,
                    dp(16) + insets.systemWindowInsetRight,
                    dp(16) + insets.systemWindowInsetBottom
                )
                // The insets are returned unconsumed, so they still reach the views inside the
                // layout.
                insets
            }
        }

        petView = WebView(this).apply {
            id = R.id.pet
            // Registered before any page is loaded, so the page can reach the bridge as the global
            // GramochiCompanion.
            addJavascriptInterface(GramochiBridge(dayStore), "GramochiCompanion")
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Lets the page start sound or video without a tap.
            settings.mediaPlaybackRequiresUserGesture = false
            setBackgroundColor(INK)
            // Only main-frame failures are reported.
            webViewClient = object : WebViewClient() {
                override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                    // Failures of images, scripts and other subresources are ignored; only the
                    // page itself counts.
                    if (req.isForMainFrame) petFailed("the pet page did not load: ${err.description}")
                }
                override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                    // The load is always aborted on a certificate error; it never goes ahead.
                    handler.cancel()
                    petFailed("the pet page's certificate is not trusted on this phone (check the date and the network)")
                }
                override fun onReceivedHttpError(view: WebView, req: WebResourceRequest, res: WebResourceResponse) {
                    if (req.isForMainFrame) petFailed("the pet page answered ${res.statusCode}")
                }
            }
        }
        petStatus = TextView(this).apply {
            id = R.id.pet_status
            // Stays hidden until petFailed shows it.
            visibility = View.GONE
            setTextColor(0xFFF2994A.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }
        layout.addView(petStatus)
        // Zero height with weight 1 gives the web view whatever height the status, lines and
        // buttons leave over.
        layout.addView(
            petView,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        )

        sleepLine = line(R.id.sleep_line, "sleep: not connected yet")
        stepsLine = line(R.id.steps_line, "steps: not connected yet")
        heartLine = line(R.id.heart_line, "heart rate: not connected yet")
        listOf(sleepLine, stepsLine, heartLine).forEach(layout::addView)

        layout.addView(
            button(R.id.connect_health, "connect my health", filled = true) { onConnectTap() },
            buttonParams(dp(12))
        )
        layout.addView(
            button(R.id.put_on_watch, "put it on my watch", filled = false) {
                startActivity(Intent(this, WatchActivity::class.java))
            },
            buttonParams(dp(8))
        )
        layout.addView(
            button(R.id.play_river, "play Sloppy Bird", filled = false) {
                startActivity(Intent(this, RiverActivity::class.java).putExtra(EXTRA_OWN, own))
            },
            buttonParams(dp(8))
        )

        setContentView(layout)
        // Read before showPet, which builds the URL from it; the river button reads own when
        // tapped, so it also gets this value.
        own = intent.getBooleanExtra(EXTRA_OWN, false)
        // loadedCopy is still null here, so this first call always loads a page.
        showPet()
    }

    override fun onResume() {
        super.onResume()
        // Read health again each time the screen comes back to the front.
        refresh()
    }

    /** Loads the pet page again whenever day.json appears or disappears. */
    private fun showPet() {
        val copy = dayStore.exists()
        // Example: with no day.json the first call loads the plain page and stores false; after
        // refresh writes the file, exists() is true, so copy.html loads once, and later calls
        // return here.
        if (copy == loadedCopy) return
        loadedCopy = copy
        petView.loadUrl(petUrl(own, copy))
    }

    /** Logs the failure and shows it above the pet view. */
    private fun petFailed(reason: String) {
        Log.e(TAG, reason)
        petStatus.text = reason
        petStatus.visibility = View.VISIBLE
    }

    private fun line(viewId: Int, text: String) =
        TextView(this).apply {
            id = viewId
            this.text = text
            setTextColor(0xFFE8E4F0.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            val p = (4 * resources.displayMetrics.density).toInt()
            setPadding(0, p, 0, 0)
        }

    private fun button(viewId: Int, text: String, filled: Boolean, onTap: () -> Unit) =
        Button(this).apply {
            id = viewId
            this.text = text
            isAllCaps = false
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            // A filled button has dark text on yellow; an outlined one has yellow text on a
            // transparent fill with a 2dp yellow border.
            setTextColor(if (filled) INK else 0xFFF2C94C.toInt())
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                cornerRadius = 28 * resources.displayMetrics.density
                if (filled) setColor(0xFFF2C94C.toInt()) else {
                    setColor(Color.TRANSPARENT)
                    setStroke((2 * resources.displayMetrics.density).toInt(), 0xFFF2C94C.toInt())
                }
            }
            setOnClickListener { onTap() }
        }

    private fun buttonParams(topMargin: Int) =
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (56 * resources.displayMetrics.density).toInt()
        ).apply { this.topMargin = topMargin }

    /**
     * Runs in lifecycleScope so the suspending health calls are cancelled if the activity is
     * destroyed.
     */
    private fun onConnectTap() = lifecycleScope.launch {
        try {
            val source = health()
            if (source.status() != HealthStatus.AVAILABLE) {
                sleepLine.text = "Health Connect is not on this phone yet. Install it, then tap again."
                openHealthConnectInStore()
                // Returns without asking for permissions; the user installs Health Connect and
                // taps again.
                return@launch
            }
            val granted = source.granted()
            // The permission result callback calls refresh whether or not anything was granted.
            if (granted.containsAll(HEALTH_PERMISSIONS)) refresh()
            else askHealth.launch(HEALTH_PERMISSIONS)
        } catch (e: Exception) {
            Log.e(TAG, "connect my health", e)
            // Errors land on the sleep line; the next successful refresh overwrites it.
            sleepLine.text = "health: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    /**
     * Written as a try expression so a phone without a store app only logs.
     */
    private fun openHealthConnectInStore() = try {
        startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.healthdata"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (e: Exception) {
        // No store on this phone; the line already says what is missing.
        Log.e(TAG, "no store to open Health Connect in", e)
    }

    private fun refresh() = lifecycleScope.launch {
        try {
            val source = health()
            // Returns quietly, so the lines keep their earlier text.
            if (source.status() != HealthStatus.AVAILABLE) return@launch
            val granted = source.granted()
            // With no permission at all nothing is read; with some, the read goes ahead and each
            // missing one shows as not connected.
            if (granted.isEmpty()) return@launch
            val reading = source.read()
            // The day is written before showPet so exists() sees the new file on the first
            // successful read; a failed write drops into the catch below.
            dayStore.write(Day.from(reading, LocalDate.now()))
            showPet()
            // For each line a missing permission wins over any value, and a null value means
            // nothing was found for that period.
            sleepLine.text = when {
                "android.permission.health.READ_SLEEP" !in granted -> "sleep: not connected yet"
                reading.sleepMinutes != null -> "sleep: ${reading.sleepMinutes} min last night"
                else -> "sleep: no night found yet"
            }
            stepsLine.text = when {
                "android.permission.health.READ_STEPS" !in granted -> "steps: not connected yet"
                reading.steps != null -> "steps: ${reading.steps} today"
                else -> "steps: none yet today"
            }
            heartLine.text = when {
                "android.permission.health.READ_HEART_RATE" !in granted -> "heart rate: not connected yet"
                reading.bpm != null -> "heart rate: ${reading.bpm} bpm"
                else -> "heart rate: no reading yet"
            }
        } catch (e: Exception) {
            Log.e(TAG, "reading health", e)
            sleepLine.text = "health: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    /**
     * Example: petUrl(true, true) gives the copy.html page with ?src=companion&own=1, and
     * petUrl(false) gives the site root with ?src=companion only.
     */
    companion object {
        const val TAG = "GramochiCompanion"
        /**
         * Used both as the screen background and as the text colour of the filled button.
         */
        const val INK = 0xFF14121C.toInt()
        const val EXTRA_OWN = "own"

        /** URL of the pet page: `copy` picks the saved-day page, `own` marks the user's own pet. */
        fun petUrl(own: Boolean, copy: Boolean = false): String =
            "https://tele.pet.example/${if (copy) "copy.html" else ""}?src=companion" +
                if (own) "&own=1" else ""
    }
}
