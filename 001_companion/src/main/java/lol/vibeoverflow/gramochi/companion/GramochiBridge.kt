package lol.vibeoverflow.gramochi.companion

import android.webkit.JavascriptInterface

/**
 * Hands the stored day to the page's JavaScript.
 *
 * `@JavascriptInterface` is what makes the method visible to the page.
 */
class GramochiBridge(private val store: DayStore) {
    /**
     * This returns the store's text unchanged, on every call from the page.
     */
    @JavascriptInterface
    fun day(): String = store.read()
}
