package com.taldevik.launcher.input

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import com.taldevik.launcher.wayland.WaylandCompositor

/**
 * Shows/dismisses the soft keyboard and forwards its output to the guest.
 *
 *  - Key events the IME sends are passed on through sendKeyEvent.
 *  - Committed and finished composing text is passed on through sendText.
 *  - Unmodified Enter, Backspace, Tab and forward Delete are sent as text control
 *    characters; their modified forms keep their key events.
 *  - Deletions inside the composing text are applied locally; only the remainder is
 *    sent to the guest as control characters.
 */
class KeyboardHost(
    context: Context,
    /** Dispatch a key event to the guest. */
    private val sendKeyEvent: (KeyEvent) -> Boolean,
    /** Commit text into the focused guest text field. */
    private val sendText: (String) -> Unit,
) : View(context) {
    /** Forwards key events to the activity and text to the compositor. */
    constructor(activity: Activity) :
        this(
            context = activity,
            sendKeyEvent = activity::dispatchKeyEvent,
            sendText = WaylandCompositor::textInputCommit,
        )

    /** True while we want the IME visible (we report connections while shown). */
    var shown = false
        private set

    /** True while the IME is reported visible through window insets (API 30+). */
    var imeShowing = false
        private set

    /** Fired when the IME visibility changes: from window insets on API 30+, and when
     *  BACK hides the keyboard below API 30. */
    var onImeChanged: ((Boolean) -> Unit)? = null

    /**
     * Whether hiding counts as the user dismissing the keyboard: always below API 30,
     * otherwise only while shown and the IME is actually up.
     */
    val hideMeansDismissal: Boolean
        get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.R || (shown && imeShowing)

    /**
     * Fetched once at construction; show() and hide() reuse it for every IME request.
     */
    private val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    init {
        // Present for the IME (we synthesize the InputConnection) but never take focus ourselves.
        isFocusable = false
        isFocusableInTouchMode = false
        visibility = VISIBLE
        layoutParams = android.widget.FrameLayout.LayoutParams(1, 1)
    }

    /**
     * The IME treats this view as a text editor only while shown, so it won't attach to it while
     * hidden.
     */
    override fun onCheckIsTextEditor(): Boolean = shown

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        // Returning null while hidden means an IME reconnecting after hide() gets no connection to
        // type into.
        if (!shown) return null
        // Plain text; no fullscreen or extract UI, no editor action.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT
        outAttrs.imeOptions =
            EditorInfo.IME_FLAG_NO_FULLSCREEN or
                EditorInfo.IME_FLAG_NO_EXTRACT_UI or
                EditorInfo.IME_ACTION_NONE
        return KeyConnection()
    }

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val visible = insets.isVisible(WindowInsets.Type.ime())
            // Fire the callback only on a real change, since insets are dispatched repeatedly for
            // unrelated reasons.
            if (visible != imeShowing) {
                imeShowing = visible
                onImeChanged?.invoke(visible)
            }
        }
        return super.onApplyWindowInsets(insets)
    }

    override fun onKeyPreIme(
        keyCode: Int,
        event: KeyEvent,
    ): Boolean {
        // Below API 30 there are no IME insets, so BACK while shown is claimed here and
        // treated as the keyboard being dismissed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
            keyCode == KeyEvent.KEYCODE_BACK &&
            shown
        ) {
            // Both DOWN and UP are claimed so the IME never sees BACK; only an uncanceled UP
            // hides, which avoids a second hide when the gesture is canceled.
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                hide()
                onImeChanged?.invoke(false)
            }
            return true
        }
        return super.onKeyPreIme(keyCode, event)
    }

    fun toggle() {
        // Shown but not visible means the user closed the IME on their own; toggling then shows it
        // again instead of hiding.
        if (shown && imeVisible()) {
            hide()
        } else {
            show()
        }
    }

    /** Actual IME state. Below API 30 (or without insets) there's no query, so it
     *  counts as visible. */
    private fun imeVisible(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Without root insets (view not attached) the IME state can't be read, so it counts as
            // visible.
            val insets = rootWindowInsets ?: return true
            return insets.isVisible(WindowInsets.Type.ime())
        }
        return true
    }

    /**
     * How far the IME reaches into the window from the right edge, in pixels (a side or split
     * keyboard); null while none does (or, below API 30, unknown).
     */
    fun imeInset(): Int? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val insets = rootWindowInsets ?: return null
        if (!insets.isVisible(WindowInsets.Type.ime())) return null
        return insets.getInsets(WindowInsets.Type.ime()).right.takeIf { it > 0 }
    }

    fun show() {
        // Must be set before restartInput so onCreateInputConnection returns a connection rather
        // than null.
        shown = true
        // Become a real focus target right before asking for the IME.
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()
        // Re-create our InputConnection so the IME reads the new (shown) EditorInfo.
        imm.restartInput(this)
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hide() {
        // Cleared first so any connection the IME asks for while hiding gets null.
        shown = false
        imm.hideSoftInputFromWindow(windowToken, 0)
        isFocusable = false
        isFocusableInTouchMode = false
        clearFocus()
    }

    /** Insert text the user typed into the focused guest widget. */
    fun type(text: CharSequence?) {
        if (text.isNullOrEmpty()) return
        sendText(text.toString())
    }

    /**
     * Deliver one special-key tap: control keys as text, anything else as a full
     * down+up key event pair.
     */
    fun tap(keyCode: Int) {
        softControl(keyCode)?.let { action ->
            sendText(action.toString())
            return
        }
        // Both events share one timestamp and have no meta state, so the pair is always
        // unmodified.
        val now = SystemClock.uptimeMillis()
        sendKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0))
        sendKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0))
    }

    /** The control character a key is sent as, or null for keys sent as key events. */
    private fun softControl(keyCode: Int): Char? =
        when (keyCode) {
            KeyEvent.KEYCODE_ENTER -> ENTER
            KeyEvent.KEYCODE_DEL -> BACKSPACE
            KeyEvent.KEYCODE_TAB -> TAB
            KeyEvent.KEYCODE_FORWARD_DEL -> FORWARD_DELETE
            else -> null
        }

    private fun isModified(event: KeyEvent): Boolean =
        event.isCtrlPressed || event.isShiftPressed || event.isAltPressed || event.isMetaPressed

    /** IME-driven text entry path. */
    private inner class KeyConnection : BaseInputConnection(this@KeyboardHost, false) {
        /** The IME's current composing text, held locally until it is committed. */
        private var composingText = ""
        private var composingCursor = 0

        // Per key code: whether the current press of a control key is sent as text.
        private val controlRoutes = HashMap<Int, Boolean>()

        override fun commitText(
            text: CharSequence?,
            newCursorPosition: Int,
        ): Boolean {
            // The committed text replaces the composing text, so the composing text is dropped and
            // never sent.
            composingText = ""
            composingCursor = 0
            type(text)
            return true
        }

        override fun setComposingText(
            text: CharSequence?,
            newCursorPosition: Int,
        ): Boolean {
            val next = text?.toString() ?: ""
            composingText = next
            // Android's contract: a positive value is relative to the text end; a non-positive
            // value is relative to its start. Clamp rather than crash on odd IMEs.
            val requested =
                if (newCursorPosition > 0) {
                    // Long math stops a huge newCursorPosition from overflowing Int. For "abc": 1
                    // gives 3 (the end), and 2 gives 4, which is clamped to 3. A value of 0 gives
                    // 0 and -2 is clamped to 0.
                    next.length.toLong() + newCursorPosition - 1L
                } else {
                    newCursorPosition.toLong()
                }
            composingCursor = requested.coerceIn(0L, composingText.length.toLong()).toInt()
            return true
        }

        /** Finalize the composing text by sending it to the guest. */
        override fun finishComposingText(): Boolean {
            val committed = composingText
            composingText = ""
            composingCursor = 0
            type(committed)
            return true
        }

        override fun deleteSurroundingText(
            beforeLength: Int,
            afterLength: Int,
        ): Boolean {
            val before = beforeLength.coerceAtLeast(0)
            val after = afterLength.coerceAtLeast(0)
            if (before == 0 && after == 0) return true
            // Composing characters were never sent to the guest. Delete them locally first;
            // only the remaining committed characters need guest keys.
            val localBefore = minOf(before, composingCursor)
            // Characters after the cursor that are still composing are deleted locally, up to the
            // end of the composing text.
            val localAfter = minOf(after, composingText.length - composingCursor)
            // For composing "ab" with the cursor at 2, a request of before=3 gives localBefore=2
            // and remoteBefore=1.
            val remoteBefore = before - localBefore
            val remoteAfter = after - localAfter
            // Only single-character guest deletions are supported here.
            if (remoteBefore > 1 || remoteAfter > 1) return false
            return applyDeletion(
                removeBefore = composingCursor - localBefore,
                removeAfter = composingCursor + localAfter,
                guestBefore = remoteBefore,
                guestAfter = remoteAfter,
            )
        }

        /** Removal counts in code points rather than UTF-16 units. */
        override fun deleteSurroundingTextInCodePoints(
            beforeLength: Int,
            afterLength: Int,
        ): Boolean {
            val before = beforeLength.coerceAtLeast(0)
            val after = afterLength.coerceAtLeast(0)
            if (before == 0 && after == 0) return true
            // A cursor between a high and a low surrogate can't be counted in code points, so the
            // request is refused.
            if (splitsPair(composingCursor)) return false

            // Remove whole composing code points locally first; a split surrogate is refused.
            val text = composingText
            val textBefore = Character.codePointCount(text, 0, composingCursor)
            val textAfter = Character.codePointCount(text, composingCursor, text.length)
            val localBefore = minOf(before, textBefore)
            val localAfter = minOf(after, textAfter)
            // Walk whole code points outward from the cursor to get the UTF-16 bounds of the local
            // removal.
            val removeBefore = Character.offsetByCodePoints(text, composingCursor, -localBefore)
            val removeAfter = Character.offsetByCodePoints(text, composingCursor, localAfter)
            // A surrogate inside the range that has no partner would be cut in half, so the
            // request is refused.
            if (hasUnpairedSurrogate(text, removeBefore, removeAfter)) return false

            return applyDeletion(
                removeBefore = removeBefore,
                removeAfter = removeAfter,
                guestBefore = before - localBefore,
                guestAfter = after - localAfter,
            )
        }

        private fun applyDeletion(
            removeBefore: Int,
            removeAfter: Int,
            guestBefore: Int,
            guestAfter: Int,
        ): Boolean {
            // Refuse oversized requests instead of sending that many deletions to the guest.
            if (guestBefore > 64 || guestAfter > 64) return false
            // Neither bound may fall inside a surrogate pair.
            if (splitsPair(removeBefore) || splitsPair(removeAfter)) return false
            // An empty range leaves the composing text and cursor unchanged.
            if (removeBefore < removeAfter) {
                composingText = composingText.removeRange(removeBefore, removeAfter)
                composingCursor = removeBefore
            }
            val keys = StringBuilder()
            repeat(guestBefore) { keys.append(BACKSPACE) }
            // This is the same character as FORWARD_DELETE. All backspaces are sent before the
            // forward deletes, in one sendText call.
            repeat(guestAfter) { keys.append('\u007F') }
            if (keys.isNotEmpty()) sendText(keys.toString())
            return true
        }

        /**
         * True when index falls between a high surrogate and the low surrogate after it.
         */
        private fun splitsPair(index: Int): Boolean =
            index > 0 && index < composingText.length &&
                Character.isHighSurrogate(composingText[index - 1]) &&
                Character.isLowSurrogate(composingText[index])

        /**
         * True if [start, end) holds a high surrogate with no low surrogate right after it, or a
         * lone low surrogate.
         */
        private fun hasUnpairedSurrogate(
            text: CharSequence,
            start: Int,
            end: Int,
        ): Boolean {
            var index = start
            while (index < end) {
                val value = text[index]
                if (Character.isHighSurrogate(value)) {
                    if (index + 1 < end && Character.isLowSurrogate(text[index + 1])) {
                        index += 2
                    } else {
                        return true
                    }
                } else if (Character.isLowSurrogate(value)) {
                    return true
                } else {
                    index++
                }
            }
            return false
        }

        override fun sendKeyEvent(event: KeyEvent): Boolean {
            val action = softControl(event.keyCode)
            if (action == null) return this@KeyboardHost.sendKeyEvent(event)
            if (event.action == KeyEvent.ACTION_DOWN) {
                // The route is decided on the first ACTION_DOWN and kept for its repeats.
                val delivers =
                    if (event.repeatCount == 0) {
                        // Only unmodified control keys are sent as text.
                        (!isModified(event)).also {
                            // Remember the route so this press's repeats and its UP follow it,
                            // even if modifiers change mid-press.
                            controlRoutes[event.keyCode] = it
                        }
                    } else {
                        // A repeat with no recorded DOWN falls back to the current modifier state.
                        controlRoutes[event.keyCode]
                            ?: !isModified(event)
                    }
                if (!delivers) return this@KeyboardHost.sendKeyEvent(event)
                // Enter finishes any composing text first.
                if (action == ENTER) finishComposingText()
                sendText(action.toString())
                return true
            } else if (event.action == KeyEvent.ACTION_UP) {
                // The ACTION_UP of a press sent as text is swallowed.
                val delivered = controlRoutes.remove(event.keyCode)
                val delivers = delivered ?: !isModified(event)
                if (delivers) return true
                return this@KeyboardHost.sendKeyEvent(event)
            }
            // Any other action passes through to the guest unchanged.
            return this@KeyboardHost.sendKeyEvent(event)
        }

        override fun performEditorAction(actionCode: Int): Boolean {
            // Commit composing text before the Enter.
            finishComposingText()
            // The same carriage return that ENTER sends as text.
            sendText("\r")
            return true
        }

        // The guest's text isn't mirrored here, so report nothing.
        override fun getTextBeforeCursor(
            n: Int,
            flags: Int,
        ): CharSequence = ""

        /**
         * Reporting no text makes the IME rely on composing state and explicit deletions.
         */
        override fun getTextAfterCursor(
            n: Int,
            flags: Int,
        ): CharSequence = ""

        /**
         * No selection is ever reported.
         */
        override fun getSelectedText(flags: Int): CharSequence? = null
    }

    private companion object {
        /** Control characters sent to the guest as text. */
        const val BACKSPACE = '\u0008'
        const val TAB = '\t'
        const val FORWARD_DELETE = '\u007F'
        const val ENTER = '\r'
    }
}
