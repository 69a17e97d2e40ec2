package lol.vibeoverflow.gramochi.companion

import android.content.Context
import io.github.muntashirakon.adb.AdbPairingRequiredException
import java.io.IOException

/** Installs on the watch over the network with libadb-android. */
class LibAdbInstaller(context: Context) : WatchInstaller {

    /**
     * Holding the application context keeps the manager from retaining an Activity.
     */
    private val manager = GramochiAdb(context.applicationContext)

    @Throws(AdbPairingRequiredException::class, IOException::class, InterruptedException::class)
    override fun install(
        pairAddress: String, code: String, connectAddress: String,
        apk: ByteArray, face: ByteArray?, dayJson: String?,
        progress: (String) -> Unit,
    ): String {
        // An empty code skips pairing and relies on the watch already being paired.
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
        // The manager disconnects whether the install returns or throws.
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
        val pet = manager.openStream("shell:" + WatchCommand.startPet(dayJson))
        val msg = try {
            val out = pet.openInputStream()
            readAnswer(out)
        } finally {
            pet.close()
        }
        // Only a reply containing "Error" fails here, so an empty reply counts as success.
        if (msg.contains("Error", ignoreCase = true)) throw IOException("the watch said: $msg")
    }

    /**
     * Splits at the last colon, e.g. "host:37000" gives ("host", 37000). A missing or non-numeric
     * port throws NumberFormatException.
     */
    private fun split(address: String): Pair<String, Int> {
        val host = address.substringBeforeLast(':')
        val port = address.substringAfterLast(':').toInt()
        return host to port
    }
}
