package lol.vibeoverflow.gramochi.companion

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * What the screens share: the health source and the watch installer in use (null until one is
 * set or made), and the one thread that runs the blocking watch work.
 */
object Services {
    @Volatile var health: HealthSource? = null
    @Volatile var watch: WatchInstaller? = null
    val background: ExecutorService = Executors.newSingleThreadExecutor()
}
