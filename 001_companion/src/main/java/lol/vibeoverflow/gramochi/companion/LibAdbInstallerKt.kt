@file:JvmName("LibAdbInstallerKt")

package lol.vibeoverflow.gramochi.companion

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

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
    // The APK bytes go in as the command's input, and their size goes into the command.
    val msg = shell.exec("exec:" + WatchCommand.installApk(apk.size), apk)
    // The pet must install. Any reply without "Success" stops here, before the face and the day.
    if (!msg.contains("Success")) throw IOException("the watch said: $msg")
    var result = "installed on the watch"

    if (face != null) {
        progress("sending its face...")
        val faceMsg = shell.exec("exec:" + WatchCommand.installApk(face.size), face)
        // A failed face install is put into the result instead of being thrown, so the installed
        // pet still counts as success.
        result = if (!faceMsg.contains("Success")) {
            "the pet is on the watch, the face did not install (it needs Wear OS 4 or later): $faceMsg"
        } else {
            // Either reply to choosing the face still returns a success message.
            val chosen = shell.exec("shell:" + WatchCommand.setFace(), null)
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
        val boot = shell.exec("shell:" + WatchCommand.startPet(dayJson), null)
        // Unlike the face, a failed start throws, even though the pet is already installed.
        if (boot.contains("Error", ignoreCase = true)) throw IOException("the watch said: $boot")
    }
    return result
}

/** Drain a shell stream, treating an error about the stream being closed as its end. */
@Throws(IOException::class)
fun readAnswer(input: InputStream): String {
    val buf = ByteArrayOutputStream()
    val chunk = ByteArray(1024)
    try {
        while (true) {
            val n = input.read(chunk)
            if (n < 0) break
            buf.write(chunk, 0, n)
        }
    } catch (e: IOException) {
        // A closed-stream error ends reading and keeps what arrived. Any other IOException is
        // rethrown.
        val msg = e.message
        if (msg == null || !msg.contains("closed", ignoreCase = true)) throw e
    }
    // Decoded with the platform default charset, then trimmed.
    return buf.toString().trim()
}
