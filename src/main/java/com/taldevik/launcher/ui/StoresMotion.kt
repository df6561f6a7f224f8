package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * The motion the store and library pages hand to one another: the step-out panel of the page
 * that hosts it, the card a detail page grows out of, the hero it lands on, a running sign-in
 * flood, and the last place the screen was touched.
 */
object StoresMotion {
    /** The page that shows [step]; a step asked with no page hosting it stays until one comes. */
    private var host: Any? = null

    /** The step shown by the hosting page, or null. */
    var step: StepAsk? by mutableStateOf(null)
        private set

    /** False while the shown step folds back into its pill. */
    var stepOpen: Boolean by mutableStateOf(false)
        private set

    /** The sign-in flood that runs, or null. */
    var signIn: SignInFlood? by mutableStateOf(null)

    /** Where the detail's hero sits, in root coordinates, once placed. */
    var heroAt: Rect? by mutableStateOf(null)

    /** Whether the opening card lands on the hero (a card was marked), or the detail rises alone. */
    var heroLands: Boolean by mutableStateOf(false)
        private set

    /** The hero's drift, read at call time by the flood that lands on it. */
    var heroDrift: () -> Float = { 0f }

    /** Whether the hero fades out at its top. */
    var heroFadeTop: Boolean = false

    /** The position of the last press on the screen, in root coordinates. */
    var touch: Offset? = null
        private set

    /** The card last picked, taken by the detail that opens from it. */
    private var card: CardMark? = null

    /** The place and label of the last install started from a step, for its flood. */
    var installFrom: Rect? = null
        private set
    var installLabel: String? = null
        private set

    /** [page] shows the store steps from now on. */
    fun hosting(page: Any) {
        host = page
    }

    /** [page] leaves; if it hosted the step, the step goes with it. */
    fun release(page: Any) {
        if (host === page) {
            host = null
            drop()
        }
    }

    fun ask(ask: StepAsk) {
        step = ask
        stepOpen = true
    }

    /** Folds the step back; it leaves once the fold has finished ([closed]). */
    fun fold() {
        stepOpen = false
    }

    /** The fold of [ask] has finished. */
    fun closed(ask: StepAsk) {
        if (step === ask && !stepOpen) step = null
    }

    /** Removes the step at once, without folding. */
    fun drop() {
        stepOpen = false
        step = null
    }

    fun markCard(mark: CardMark) {
        card = mark
    }

    /** The mark of the card [key], once: a second detail of it opens without a flood. */
    fun takeCard(key: String): CardMark? {
        val mark = card?.takeIf { it.key == key }
        card = null
        return mark
    }

    @JvmName("landHero")
    fun setHeroLands(lands: Boolean) {
        heroLands = lands
    }

    fun markInstall(from: Rect, label: String) {
        installFrom = from
        installLabel = label
    }

    fun touched(at: Offset) {
        touch = at
    }
}
