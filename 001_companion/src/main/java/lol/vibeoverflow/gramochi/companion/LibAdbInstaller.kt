/*
 * Puts the pet app, and optionally its face, on a watch over network ADB and hands the pet the
 * day's data. install pairs only when a code is given, connects, passes an AdbManagerShell to
 * runInstall and disconnects in a finally block; sendDay connects and only starts the pet.
 * runInstall works through the AdbShell interface alone. Watch replies are judged by plain text
 * checks: "Success" for installs, any "Error" for starts.
 */
package lol.vibeoverflow.gramochi.companion

import android.content.Context
import io.github.muntashirakon.adb.AdbPairingRequiredException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/** Installs on the watch over the network with libadb-android. */
class LibAdbInstaller(context: Context) : WatchInstaller {

    private val manager = GramochiAdb(context.applicationContext)

    @Throws(AdbPairingRequiredException::class, IOException::class, InterruptedException::class)
    override fun install(
        pairAddress: String, code: String, connectAddress: String,
        apk: ByteArray, face: ByteArray?, dayJson: String?,
        progress: (String) -> Unit,
    ): String {
        // An empty code skips pairing and relies on an earlier pairing with the watch; a refused
        // code throws before any connect is tried.
        if (code.isNotEmpty()) {
            progress("pairing...")
            val (host, port) = split(pairAddress)
            if (!manager.pair(host, port, code)) throw IOException("the watch refused the pairing code")
        }
        progress("connecting...")
        val (host, port) = split(connectAddress)
        if (!manager.connect(host, port)) {
            throw IOException("the watch did not accept the connection (pair it first, with the code)")
        }
        // Disconnect runs whether installing succeeds or throws; a failed connect throws earlier
        // and never reaches it.
        return try {
            runInstall(AdbManagerShell(manager), apk, face, dayJson, progress)
        } finally {
            manager.disconnect()
        }
    }

    @Throws(AdbPairingRequiredException::class, IOException::class, InterruptedException::class)
    override fun sendDay(connectAddress: String, dayJson: String, progress: (String) -> Unit) {
        progress("connecting...")
        val (host, port) = split(connectAddress)
        if (!manager.connect(host, port)) {
            throw IOException("the watch did not accept the connection (pair it first, with the code)")
        }
        try {
            startPet(dayJson, progress)
        } finally {
            manager.disconnect()
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun startPet(dayJson: String, progress: (String) -> Unit) {
        progress("giving the pet today...")
        // The start command's output is read to the end before the stream is closed, so its text
        // can be checked for an error.
        val pet = manager.openStream("shell:" + WatchCommand.startPet(dayJson))
        val msg = try {
            readAnswer(pet.openInputStream())
        } finally {
            pet.close()
        }
        // Any "Error" in the reply, in any letter case, fails the call even though the stream
        // finished normally.
        if (msg.contains("Error", ignoreCase = true)) throw IOException("the watch said: $msg")
    }

    /**
     * Splits at the last colon, so "watch:5555" gives ("watch", 5555); a missing or non-numeric
     * port makes toInt throw NumberFormatException.
     */
    private fun split(address: String): Pair<String, Int> {
        val host = address.substringBeforeLast(':')
        val port = address.substringAfterLast(':').toInt()
        return host to port
    }
}

/** Installs the pet and, if given, its face through the shell, then starts it with the day. */
@Throws(IOException::class, InterruptedException::class)
internal fun runInstall(
    shell: AdbShell,
    apk: ByteArray,
    face: ByteArray?,
    dayJson: String?,
    progress: (String) -> Unit,
): String {
    progress("sending the pet to the watch...")
    // The APK bytes go in as the command's input, and their length is put into the command itself.
    val msg = shell.exec("exec:" + WatchCommand.installApk(apk.size), apk)
    // Only a failed pet install aborts here: a reply without "Success" throws, and nothing else is
    // sent.
    if (!msg.contains("Success")) throw IOException("the watch said: $msg")
    var result = "installed on the watch"

    if (face != null) {
        progress("sending its face...")
        val faceMsg = shell.exec("exec:" + WatchCommand.installApk(face.size), face)
        // A failed face install does not throw: the pet stays installed and the returned message
        // carries the watch's reply.
        result = if (!faceMsg.contains("Success")) {
            "the pet is on the watch, the face did not install (it needs Wear OS 4 or later): $faceMsg"
        } else {
            val chosen = shell.exec("shell:" + WatchCommand.setFace(), null)
            // The face is installed in both branches; this reply only chooses which hint the user
            // gets about selecting it.
            if (chosen.contains("Broadcast completed") && !chosen.contains("Error", ignoreCase = true)) {
                "installed on the watch, with its face (if the watch still shows another face, " +
                    "long-press the watch face, swipe to Gramochi and tap it)"
            } else {
                "installed on the watch, with its face: to use it, long-press the watch face, " +
                    "swipe to Gramochi and tap it"
            }
        }
    }

    if (dayJson != null) {
        progress("giving the pet today...")
        // This runs after the installs, so an error here throws even though the pet and face are
        // already on the watch.
        val boot = shell.exec("shell:" + WatchCommand.startPet(dayJson), null)
        if (boot.contains("Error", ignoreCase = true)) throw IOException("the watch said: $boot")
    }
    return result
}

/** Drain a shell stream, treating an error about the stream being closed as its end. */
@Throws(IOException::class)
fun readAnswer(input: InputStream): String {
    val buf = ByteArrayOutputStream()
    // Reads in 1024-byte chunks until read returns -1.
    val chunk = ByteArray(1024)
    try {
        while (true) {
            val n = input.read(chunk)
            if (n < 0) break
            buf.write(chunk, 0, n)
        }
    } catch (e: IOException) {
        val msg = e.message
        // Only a message mentioning "closed" counts as the end of output, and the bytes gathered
        // so far are returned; a null message or any other error is rethrown.
        if (msg == null || !msg.contains("closed", ignoreCase = true)) throw e
    }
    // Decoded with the platform default charset, then trimmed of surrounding whitespace.
    return buf.toString().trim()
}
