package com.taldevik.launcher.session.xr

import com.taldevik.launcher.ui.TypingRequest

/** An open text field: typed keys edit its value through the typing request. */
class XrFieldTarget(private val request: TypingRequest) : XrKeyTarget {
    override fun type(text: String) = request.send(XrKeys.insert(request.value, text))

    override fun backspace() = request.send(XrKeys.backspace(request.value))

    override fun enter() {
        // Enter runs the field's action when its IME options make return send; otherwise it types
        // a newline.
        if (XrKeys.returnSends(request.imeOptions)) request.action() else type("\n")
    }
}
