package lol.vibeoverflow.gramochi.companion

import io.github.muntashirakon.adb.AbsAdbConnectionManager
import java.io.IOException

/** [AdbShell] backed by a stream opened on the connection manager's channel. */
internal class AdbManagerShell(private val manager: AbsAdbConnectionManager) : AdbShell {
    @Throws(IOException::class, InterruptedException::class)
    override fun exec(service: String, payload: ByteArray?): String {
        val s = manager.openStream(service)
        try {
            // A null payload writes nothing, so the service answers from its name alone.
            if (payload != null) {
                s.openOutputStream().apply { write(payload); flush() }
            }
            return readAnswer(s.openInputStream())
        } finally {
            // Closed after the full answer has been read, or when the exchange fails.
            s.close()
        }
    }
}
