/*
 * Wraps a platform EditText in Compose as a labelled, bordered input, with Compose owning the
 * text: every edit goes out through onValueChange, and the update block writes value back whenever
 * the two differ. Editor actions, the gamepad B key, clicks and focus changes are routed to the
 * caller's callbacks. These are read through rememberUpdatedState so that listeners installed once
 * in the factory still reach the latest lambdas. When LocalBottomTyping is on, gaining focus hands
 * typing to DualScreenPanel through typeOnBottom, keeping the live TypingRequest in a one-slot
 * array that is stopped on focus loss and on disposal; otherwise the keyboard on this screen is
 * used.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.roundToInt

@Composable
fun AdbTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType,
    imeAction: ImeAction,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    compact: Boolean = false,
    onFocusChanged: (Boolean) -> Unit = {},
    hideSoftInput: Boolean = false,
    onNext: (() -> Unit)? = null,
    onDone: (() -> Unit)? = null,
    clearFocusOnHide: Boolean = false,
    showLabel: Boolean = true,
    // When set, focus is requested once per new value, and only while it still equals ScreenTaps.count.
    focusTapCount: Int? = null,
    onSearch: (() -> Unit)? = null,
    // Focus the field once when it is first shown.
    autoFocus: Boolean = false,
    singleLine: Boolean = true,
    // Select the whole text whenever the field takes focus.
    selectAllOnFocus: Boolean = false,
    focusable: Boolean = true,
    // Whether focusing the field from code also opens the keyboard.
    autoShowSoftKeyboard: Boolean = true,
) {
    val shape = RoundedCornerShape(8.dp)
    val height = if (compact) 44.dp else 52.dp
    val scheme = MaterialTheme.colorScheme
    val context = LocalContext.current
    val palette = LocalPalette.current
    val useBottomTyping = LocalBottomTyping.current
    // The factory lambda runs once, so any value its listeners read later must come through these
    // State holders; reading a parameter directly there keeps the value seen when the view was
    // created.
    val useBottomTypingState = rememberUpdatedState(useBottomTyping)
    val onValueChangeState = rememberUpdatedState(onValueChange)
    val onFocusChangedState = rememberUpdatedState(onFocusChanged)
    val onNextState = rememberUpdatedState(onNext)
    val onDoneState = rememberUpdatedState(onDone)
    val onSearchState = rememberUpdatedState(onSearch)
    val focusedState = remember { mutableStateOf(false) }
    // One-element arrays serve as mutable cells that survive recomposition, and writing them from
    // update does not schedule another recomposition the way a mutableStateOf write would.
    val attemptedFocus = remember { booleanArrayOf(false) }
    // Holds the last focusTapCount for which a focus request was queued; it starts null, so the
    // first non-null count always differs and triggers one request.
    val consumedFocusTapCount = remember { arrayOfNulls<Int>(1) }
    // Active cross-window session, when this field is being typed into on the bottom screen.
    val typingRequest = remember { arrayOfNulls<TypingRequest>(1) }
    // Stop the bottom-screen typing session when the field leaves composition.
    DisposableEffect(Unit) {
        // Captures the array rather than its content, so onDispose stops whichever request is
        // current at disposal time.
        val session = typingRequest
        onDispose {
            session[0]?.let { DualScreenPanel.stopTyping(it) }
        }
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (showLabel) Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = scheme.onSurfaceVariant,
            fontWeight = FontWeight.Medium,
            maxLines = 1
        )
        // The border reads focusedState, which the focus listener writes, so gaining or losing
        // focus recomposes the box with the new flag.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .background(scheme.surfaceVariant, shape)
                .glideBorder(focusedState.value, shape, palette.signal, palette.line2)
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // Settings applied only in factory (singleLine, selectAllOnFocus, focusable, text
            // size, inputType, imeOptions, listeners) are not reapplied by update, so changing
            // those parameters later leaves an existing view unchanged.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { viewContext ->
                    EditText(viewContext).apply {
                        setSingleLine(singleLine)
                        setHorizontallyScrolling(singleLine)
                        setSelectAllOnFocus(selectAllOnFocus)
                        isFocusable = focusable
                        isFocusableInTouchMode = focusable
                        background = null
                        // Two dp of left padding converted to pixels; for example, density 2.75
                        // gives 5.5, which rounds to 6 px.
                        setPadding((2 * context.resources.displayMetrics.density).roundToInt(), 0, 0, 0)
                        textSize = if (compact) 13f else 14f
                        setTextColor(scheme.onBackground.toArgb())
                        setHintTextColor(scheme.onSurfaceVariant.toArgb())
                        contentDescription = label
                        // Every keyboardType other than Number gets URI-style text with
                        // suggestions off.
                        inputType = if (keyboardType == KeyboardType.Number)
                            InputType.TYPE_CLASS_NUMBER
                        else
                            (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI or
                                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                        // The two flags keep the IME from switching to a fullscreen extracted
                        // editor.
                        imeOptions = imeActionFlag(imeAction) or EditorInfo.IME_FLAG_NO_EXTRACT_UI or
                            EditorInfo.IME_FLAG_NO_FULLSCREEN
                        hint = placeholder
                        // A non-null Enter key event counts as the configured action, so a
                        // physical Enter fires the same callback as the IME button; Default, None
                        // and other actions return false and fall back to the platform's handling.
                        setOnEditorActionListener { _, actionId, keyEvent ->
                            val imeEnter = keyEvent?.keyCode == KeyEvent.KEYCODE_ENTER
                            when {
                                imeAction == ImeAction.Next && (actionId == EditorInfo.IME_ACTION_NEXT || imeEnter) -> {
                                    onNextState.value?.invoke()
                                    true
                                }
                                imeAction == ImeAction.Done && (actionId == EditorInfo.IME_ACTION_DONE || imeEnter) -> {
                                    onDoneState.value?.invoke()
                                    true
                                }
                                // Search and Go both call onDone, not onSearch. Clearing focus and
                                // hiding the keyboard are posted so they run after this listener
                                // has returned.
                                imeAction in setOf(ImeAction.Search, ImeAction.Go) && (
                                    actionId == EditorInfo.IME_ACTION_SEARCH ||
                                        actionId == EditorInfo.IME_ACTION_GO ||
                                        imeEnter
                                ) -> {
                                    onDoneState.value?.invoke()
                                    post {
                                        clearFocus()
                                        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                                        manager?.hideSoftInputFromWindow(windowToken, 0)
                                    }
                                    true
                                }
                                else -> false
                            }
                        }

                        // With bottom typing on, focusing must not raise the keyboard on this
                        // screen; update re-applies this because the value set here goes stale.
                        showSoftInputOnFocus = !useBottomTyping

                        // The flag persists across key events, so B's ACTION_UP and its repeats
                        // return the same consumed result as its ACTION_DOWN. For example, with
                        // the keyboard hidden and no onSearch, all of them return false.
                        var handledHardwareEnter = false
                        setOnKeyListener { view, keyCode, event ->
                            if (keyCode != KeyEvent.KEYCODE_BUTTON_B) return@setOnKeyListener false
                            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                                // Keyboard visibility is sampled before hiding it. B closes a
                                // visible keyboard and is consumed; otherwise it is consumed only
                                // when onSearch is set.
                                val inputVisibleOnKeyDown = ViewCompat
                                    .getRootWindowInsets(view)
                                    ?.isVisible(WindowInsetsCompat.Type.ime()) == true
                                handledHardwareEnter = inputVisibleOnKeyDown
                                if (inputVisibleOnKeyDown) hideKeyboard(view)
                                onSearchState.value?.let {
                                    handledHardwareEnter = true
                                    it.invoke()
                                }
                            }
                            handledHardwareEnter
                        }
                        // A tap on an already focused field produces no focus change, so this
                        // restarts bottom typing or reopens the keyboard; the first tap is handled
                        // by the focus listener instead.
                        setOnClickListener {
                            if (hasFocus()) {
                                val started = typeOnBottom(
                                    useBottomTypingState, imeAction, keyboardType, typingRequest, onSearchState, this
                                )
                                // Falls back to this screen's keyboard only when bottom typing is
                                // wanted but typeOnBottom returned false, which happens when the
                                // panel is not attached.
                                if (!started && useBottomTypingState.value) showKeyboardHere(this)
                            }
                        }
                        setOnFocusChangeListener { _, hasFocus ->
                            focusedState.value = hasFocus
                            if (hasFocus) {
                                val started = typeOnBottom(
                                    useBottomTypingState, imeAction, keyboardType, typingRequest, onSearchState, this
                                )
                                if (!started && useBottomTypingState.value) showKeyboardHere(this)
                            } else {
                                // The slot keeps the stopped request, so the disposal effect may
                                // later pass the same request to stopTyping.
                                typingRequest[0]?.let { DualScreenPanel.stopTyping(it) }
                            }
                            onFocusChangedState.value(hasFocus)
                        }
                        addTextChangedListener(object : TextWatcher {
                            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

                            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

                            override fun afterTextChanged(s: Editable?) {
                                // Fires for user edits and for setText from update and from the
                                // bottom-screen session alike, so text pushed in by update echoes
                                // back through onValueChange.
                                onValueChangeState.value(s?.toString().orEmpty())
                            }
                        })
                    }
                },
                update = { editText ->
                    editText.showSoftInputOnFocus = !useBottomTyping
                    val tapRetry = focusTapCount != null && consumedFocusTapCount[0] != focusTapCount
                    val firstFocus = focusTapCount == null && !attemptedFocus[0]
                    val shouldFocus = tapRetry || firstFocus
                    if ((clearFocusOnHide || autoFocus) && shouldFocus) {
                        // Recording the attempt before posting limits focus requests to one per
                        // focusTapCount value, or one first-show request, even when update runs
                        // repeatedly. For example, counts 3, 3, 4 request focus twice. Nothing
                        // happens unless clearFocusOnHide or autoFocus is set.
                        if (tapRetry && focusTapCount != null) consumedFocusTapCount[0] = focusTapCount
                        else if (firstFocus) attemptedFocus[0] = true
                        editText.post {
                            // A newer tap may have changed ScreenTaps.count before the post runs,
                            // and a stale request is dropped.
                            if (focusTapCount != null && focusTapCount != ScreenTaps.count) return@post
                            editText.requestFocus()
                            // With bottom typing on, requestFocus already reaches typeOnBottom
                            // through the focus listener, so only the local path needs an explicit
                            // show.
                            if (!useBottomTypingState.value && autoShowSoftKeyboard) showKeyboardHere(editText)
                        }
                    }
                    if (hideSoftInput && editText.hasFocus()) {
                        // While hideSoftInput stays true, each update strips focus and the
                        // keyboard from a focused field.
                        editText.clearFocus()
                        hideKeyboard(editText)
                    }
                    editText.setTextColor(scheme.onBackground.toArgb())
                    editText.setHintTextColor(scheme.onSurfaceVariant.toArgb())
                    editText.hint = placeholder
                    editText.contentDescription = label
                    if (editText.text.toString() != value) {
                        // Rewriting only on a difference stops the afterTextChanged echo from
                        // looping and keeps the caret from resetting on every recomposition. A
                        // focused field keeps its caret clamped to the new text: a caret at 5 with
                        // value "abc" lands at 3. An unfocused field puts the caret at the end.
                        // The floor at 0 covers selectionStart being -1.
                        val cursor = if (editText.hasFocus())
                            editText.selectionStart.coerceAtLeast(0)
                        else
                            value.length
                        editText.setText(value)
                        editText.setSelection(cursor.coerceAtMost(value.length))
                    }
                }
            )
        }
    }
}

/**
 * Used both for imeOptions and to replay bottom-screen actions through onEditorAction; Default,
 * None, Send and Previous all map to UNSPECIFIED.
 */
private fun imeActionFlag(action: ImeAction): Int = when (action) {
    ImeAction.Next -> EditorInfo.IME_ACTION_NEXT
    ImeAction.Done -> EditorInfo.IME_ACTION_DONE
    ImeAction.Go -> EditorInfo.IME_ACTION_GO
    ImeAction.Search -> EditorInfo.IME_ACTION_SEARCH
    else -> EditorInfo.IME_ACTION_UNSPECIFIED
}

private fun hideKeyboard(view: View) {
    val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    manager?.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * SHOW_IMPLICIT is a request the system may decline.
 */
private fun showKeyboardHere(editText: EditText) {
    val manager = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    manager?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
}

/**
 * Routes typing for this field to the bottom-screen panel when bottom typing is on and the panel is
 * attached. Returns true when the session started, false when the caller has to handle the keyboard.
 */
private fun typeOnBottom(
    useBottomTyping: State<Boolean>,
    imeAction: ImeAction,
    keyboardType: KeyboardType,
    typingRequest: Array<TypingRequest?>,
    onDoneState: State<(() -> Unit)?>,
    editText: EditText
): Boolean {
    // Returns false when bottom typing is off or the panel is not attached, leaving the keyboard
    // choice to the caller.
    if (!useBottomTyping.value || !DualScreenPanel.attached) return false
    // Seed the request with the field's current text and selection.
    val seed = editText.text.toString()
    // Clamping turns a -1 selection into 0; for example, seed "abc" with no selection gives
    // TextRange(0, 0).
    val seedSelection = TextRange(
        editText.selectionStart.coerceIn(0, seed.length),
        editText.selectionEnd.coerceIn(0, seed.length)
    )
    // lateinit lets onDone, built inside the constructor call, compare against the very request it
    // belongs to.
    lateinit var request: TypingRequest
    // Edits from the bottom screen are written into this EditText, whose TextWatcher reports them
    // to onValueChange. Actions are replayed through onEditorAction, so they reach the same
    // listener as local IME actions.
    request = TypingRequest(
        initial = TextFieldValue(seed, seedSelection),
        imeOptions = ImeOptions(
            singleLine = true,
            keyboardType = keyboardType,
            imeAction = imeAction
        ),
        onTextChanged = { latest ->
            if (editText.text.toString() != latest.text) editText.setText(latest.text)
            editText.setSelection(
                latest.selection.start.coerceIn(0, latest.text.length),
                latest.selection.end.coerceIn(0, latest.text.length)
            )
            // onValueChange is notified through the TextWatcher that setText fires.
        },
        onAction = { action -> editText.onEditorAction(imeActionFlag(action)) },
        onDone = {
            editText.post {
                // Acts only while this request is still the current session, since a later focus
                // replaces the slot. Without a callback, the field drops focus, and the focus
                // listener then calls stopTyping.
                if (typingRequest[0] === request) {
                    onDoneState.value?.invoke() ?: editText.clearFocus()
                }
            }
        }
    )
    // Storing the request before startTyping means a callback fired synchronously from startTyping
    // already passes the identity check.
    typingRequest[0] = request
    DualScreenPanel.startTyping(request)
    return true
}
