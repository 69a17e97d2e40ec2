package lol.vibeoverflow.gramochi.companion

/**
 * The shell commands run on the watch, spelled once.
 */
object WatchCommand {
    /** Installs an APK of [size] bytes streamed over stdin, replacing any existing one. */
    fun installApk(size: Int): String =
        "cmd package install -r -S $size"

    /**
     * This id is also the watchFaceId passed in setFace().
     */
    const val FACE = "lol.vibeoverflow.gramochi.face"
    const val PET = "lol.vibeoverflow.gramochi.watch/.PetActivity"

    fun setFace(): String =
        "am broadcast -a com.google.android.wearable.app.DEBUG_SURFACE --es operation set-watchface --es watchFaceId $FACE"

    /**
     * Starts the pet by component. The day JSON, when given, rides along as
     * a single-quoted extra with its own quotes escaped for the shell.
     */
    fun startPet(dayJson: String? = null): String {
        // Each ' becomes '\'' (close quote, escaped quote, reopen), so the JSON stays one shell
        // word. For example, {"n":"it's"} becomes '{"n":"it'\''s"}'. With no day, the command is
        // sent bare.
        val day = dayJson?.let { " --es day '${it.replace("'", "'\\''")}'" } ?: ""
        return "am start -n $PET$day"
    }
}
