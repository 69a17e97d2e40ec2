package lol.vibeoverflow.gramochi.companion

import io.github.muntashirakon.adb.AdbPairingRequiredException
import java.io.IOException

/**
 * Puts the pet on the watch.
 */
interface WatchInstaller {

    /**
     * Runs the whole thing. Blocking: call it off the main thread.
     *
     * [face] is optional: when present it is installed too.
     *
     * [dayJson], when present, is sent to the watch along with the install.
     *
     * @return the user-facing reply.
     */
    @Throws(AdbPairingRequiredException::class, IOException::class, InterruptedException::class)
    fun install(
        pairAddress: String,
        code: String,
        connectAddress: String,
        apk: ByteArray,
        face: ByteArray?,
        dayJson: String?,
        progress: (String) -> Unit,
    ): String

    /**
     * Sends only the day to an already paired watch. Blocking.
     */
    @Throws(AdbPairingRequiredException::class, IOException::class, InterruptedException::class)
    fun sendDay(connectAddress: String, dayJson: String, progress: (String) -> Unit)
}
