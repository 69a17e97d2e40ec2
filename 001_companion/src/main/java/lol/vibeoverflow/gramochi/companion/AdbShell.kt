package lol.vibeoverflow.gramochi.companion

import java.io.IOException

/**
 * Adapter: raw adb service exchange — sends an optional payload to the service and
 * returns its answer.
 */
internal interface AdbShell {
    /**
     * A null payload sends nothing; waits may throw InterruptedException.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun exec(service: String, payload: ByteArray?): String
}
