/*
 * Builds a scrolling form for sending the pet to a watch, then runs that work off the main thread.
 * The install button checks the typed addresses and code, reads the watch APK, the optional face
 * APK and the stored day, and passes them to a shared WatchInstaller on Services.background. The
 * send button sends only the stored day to the same connect address. Both handlers show progress
 * and a final reply in one status view, always written on the UI thread. A successful install
 * stores PAIRED in the "watch" preferences, and that flag helps decide whether the send button is
 * shown.
 */
package lol.vibeoverflow.gramochi.companion

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.IOException

/**
 * Sends the pet to the watch through wireless ADB.
 *
 * Only the pairing code is ever typed here, and only the first time.
 */
class WatchActivity : Activity() {

    /**
     * Assigned in onCreate before either button exists, so the tap handlers can always write to
     * it.
     */
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Converts dp to pixels by multiplying by the screen density and truncating, e.g. at
        // density 2.75, dp(56) = (56 * 2.75).toInt() = 154.
        val dp = resources.displayMetrics.density.let { d -> { value: Int -> (value * d).toInt() } }

        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        // Id 0 tells createText to leave the view without an id, since nothing looks this title
        // up.
        column.addView(createText(0, "Put it on my watch", size = 22f))
        column.addView(
            createText(
                R.id.watch_instruction,
                INSTRUCTION,
                size = 16f,
            ),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(8)
            },
        )

        // The three fields are read back by id through value(), so these ids must match the ones
        // onInstallTap and onSendTap look up.
        column.addView(
            createField(R.id.watch_connect_address, "watch address, like 192.168.1.20:41234"),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)).apply {
                topMargin = dp(12)
            },
        )
        column.addView(
            createField(R.id.watch_pair_address, "pairing address, like 192.168.1.20:37099"),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)),
        )
        // numeric = true limits the keyboard to digits, but the six-digit check happens only in
        // onInstallTap.
        column.addView(
            createField(R.id.watch_pair_code, "pairing code, 6 digits (first time only)", numeric = true),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)),
        )

        column.addView(
            Button(this).apply {
                id = R.id.install_watch
                text = "pair and install"
                isAllCaps = false
                textSize = 17f
                setTextColor(DayActivity.INK)
                background = GradientDrawable().apply {
                    cornerRadius = 28f * resources.displayMetrics.density
                    setColor(Color.parseColor("#F2C94C"))
                }
                setOnClickListener { onInstallTap() }
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)).apply {
                topMargin = dp(12)
            },
        )

        // Rewrite only the day: same pairing, no code.
        column.addView(
            Button(this).apply {
                id = R.id.send_day
                text = "send today to my watch"
                isAllCaps = false
                textSize = 17f
                setTextColor(Color.parseColor("#F2C94C"))
                background = GradientDrawable().apply {
                    cornerRadius = 28f * resources.displayMetrics.density
                    setColor(Color.TRANSPARENT)
                    setStroke((2 * resources.displayMetrics.density).toInt(), Color.parseColor("#F2C94C"))
                }
                // Decided once, when the screen is built: both a non-empty stored day file and an
                // earlier successful install are needed.
                visibility = if (
                    DayStore(applicationContext).exists() && prefs().getBoolean(PAIRED, false)
                ) View.VISIBLE else View.GONE
                setOnClickListener { onSendTap() }
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)).apply {
                topMargin = dp(8)
            },
        )

        status = createText(R.id.watch_status, "", size = 15f, color = "#F2C94C")
        column.addView(
            status,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(8)
            },
        )

        // Manual fallback from a computer, selectable so the commands can be copied.
        column.addView(
            createText(
                R.id.watch_steps,
                STEPS,
                size = 14f,
                color = "#B8B2C8",
            ).apply { setTextIsSelectable(true) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(24)
            },
        )

        // The ScrollView holds the column and carries the padding, so the padding scrolls with the
        // content.
        val scroll = ScrollView(this).apply {
            setBackgroundColor(DayActivity.INK)
            addView(column, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            val pad = dp(20)
            setPadding(pad, pad, pad, pad)
            // With clipping off, content stays drawn while it scrolls through the padded edges.
            clipToPadding = false
            // Adds each system window inset to the base 20dp padding on its own side, then returns
            // the insets unchanged.
            setOnApplyWindowInsetsListener { v, insets ->
                @Suppress("DEPRECATION")
                v.setPadding(
                    pad + insets.systemWindowInsetLeft,
                    pad + insets.systemWindowInsetTop,
                    pad + insets.systemWindowInsetRight,
                    pad + insets.systemWindowInsetBottom,
                )
                insets
            }
        }
        setContentView(scroll)
    }

    /**
     * A color is given as a hex string and parsed on each call, and the 1.2 line spacing
     * multiplier applies to every text here.
     */
    private fun createText(id: Int, text: String, size: Float, color: String = "#E8E4F0"): TextView =
        TextView(this).apply {
            if (id != 0) this.id = id
            this.text = text
            setTextColor(Color.parseColor(color))
            textSize = size
            setLineSpacing(0f, 1.2f)
        }

    /**
     * Fields are single-line, and a field is numeric only when asked, so addresses keep the full
     * keyboard.
     */
    private fun createField(id: Int, hint: String, numeric: Boolean = false): EditText =
        EditText(this).apply {
            this.id = id
            this.hint = hint
            setHintTextColor(Color.parseColor("#8A8498"))
            setTextColor(Color.WHITE)
            setSingleLine(true)
            if (numeric) inputType = InputType.TYPE_CLASS_NUMBER
            textSize = 17f
        }

    /**
     * A private preferences file that, in this class, holds only the PAIRED flag.
     */
    private fun prefs(): SharedPreferences = getSharedPreferences("watch", MODE_PRIVATE)

    /**
     * Trims surrounding spaces, so a pasted address with a trailing space still matches ADDRESS.
     */
    private fun value(id: Int): String = findViewById<EditText>(id).text.toString().trim()

    /**
     * Checks the typed values, then pairs if a code was given and installs
     * the pet (and the face, when bundled) in the background.
     */
    private fun onInstallTap() {
        val connectAddress = value(R.id.watch_connect_address)
        val pairAddress = value(R.id.watch_pair_address)
        val pairCode = value(R.id.watch_pair_code)

        // The first failing check wins. The connect address is always required, the code is
        // optional, and the pairing address is checked only when a code is given. For example, a
        // code of "12345" gives the six-digit message, while an empty code and an empty pairing
        // address pass.
        val invalid = when {
            !ADDRESS.matches(connectAddress) -> "Type the watch's address, the IP:port under Wireless debugging."
            pairCode.isNotEmpty() && !CODE.matches(pairCode) -> "The pairing code is 6 digits."
            pairCode.isNotEmpty() && !ADDRESS.matches(pairAddress) -> "Type the pairing address too, the IP:port beside the code."
            else -> null
        }
        if (invalid != null) {
            status.text = invalid
            return
        }

        // Created on first use and kept in Services.watch, so both buttons share one installer.
        val installer = Services.watch ?: LibAdbInstaller(applicationContext).also { Services.watch = it }

        status.text = "working..."
        Services.background.execute {
            val reply = try {
                // Reads the whole APK into memory, because install takes it as a byte array.
                val apk = assets.open(WATCH_APK).use { it.readBytes() }
                // An empty stored day is sent as no day at all.
                val seedDay = DayStore(applicationContext).read().ifEmpty { null }
                // The face APK is optional: when it can't be read, install without it.
                val face = try {
                    assets.open(FACE_APK).use { it.readBytes() }
                } catch (_: IOException) {
                    null
                }
                // Progress steps arrive on the background thread and are posted to the UI thread
                // before touching the status view.
                val installedReply = installer.install(pairAddress, pairCode, connectAddress, apk, face, seedDay) { step ->
                    runOnUiThread { status.text = step }
                }
                // Set only when install returns without throwing, including installs where no
                // pairing code was typed.
                prefs().edit().putBoolean(PAIRED, true).apply()
                installedReply
            } catch (e: Exception) {
                Log.e(DayActivity.TAG, "watch install", e)
                "could not put it on the watch: ${e.message ?: e.javaClass.simpleName}"
            }
            // The final reply replaces the last progress step.
            runOnUiThread { status.text = reply }
        }
    }

    /**
     * Sends only the stored day to an already paired watch, in the background.
     */
    private fun onSendTap() {
        val connectAddress = value(R.id.watch_connect_address)
        // Sending needs only the connect address, because it relies on an earlier pairing.
        if (!ADDRESS.matches(connectAddress)) {
            status.text = "Type the watch's address, the IP:port under Wireless debugging."
            return
        }
        val dayJson = DayStore(applicationContext).read()
        // Unlike install, which sends an empty day as null, sending refuses an empty day and stops
        // here.
        if (dayJson.isEmpty()) {
            status.text = "No day read yet: open the pet and connect your health first."
            return
        }
        val installer = Services.watch ?: LibAdbInstaller(applicationContext).also { Services.watch = it }
        status.text = "working..."
        Services.background.execute {
            val reply = try {
                installer.sendDay(connectAddress, dayJson) { step ->
                    runOnUiThread { status.text = step }
                }
                "sent today to the watch"
            } catch (e: Exception) {
                Log.e(DayActivity.TAG, "send day", e)
                "could not send today to the watch: ${e.message ?: e.javaClass.simpleName}"
            }
            runOnUiThread { status.text = reply }
        }
    }

    companion object {
        const val WATCH_APK = "gramochi-watch.apk"
        const val FACE_APK = "gramochi-face.apk"
        const val PAIRED = "paired"

        val ADDRESS = Regex("[A-Za-z0-9.\\-]+:\\d{1,5}")
        /**
         * Exactly six digits, checked against the trimmed field.
         */
        val CODE = Regex("\\d{6}")

        /** Watch-side screen steps. */
        const val INSTRUCTION =
            "On the watch: Settings, Developer options, Wireless debugging, Pair new device. " +
                "Type the code it shows here, once."

        /**
         * Shown selectable under the status line so a user can copy the adb commands.
         */
        const val STEPS =
            "The other way, from a computer on the same Wi-Fi as the watch:\n\n" +
                "1. On the watch: Settings, About watch, Software, tap Software version 5 times. Developer options appears.\n" +
                "2. Settings, Developer options: turn on ADB debugging, then Wireless debugging. Note the IP address and port it shows.\n" +
                "3. Pair new device shows a code and its own port: adb pair IP:PAIRINGPORT, then the code.\n" +
                "4. adb connect IP:PORT\n" +
                "5. adb install gramochi-watch.apk"
    }
}
