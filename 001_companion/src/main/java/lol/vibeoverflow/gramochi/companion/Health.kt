package lol.vibeoverflow.gramochi.companion

/**
 * Read access only: sleep, steps and heart rate.
 */
val HEALTH_PERMISSIONS: Set<String> = setOf(
    "android.permission.health.READ_SLEEP",
    "android.permission.health.READ_STEPS",
    "android.permission.health.READ_HEART_RATE",
)
