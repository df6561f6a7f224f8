// Stand-in for the shortcuts companion app's shared Relay class (outside code, not in this
// repository). The companion sends the windows of each display as one byte array (binder call 5
// of input.ShortcutsRelay); this stand-in reads them as a marshalled Parcel: the number of
// displays, then per display its id and window count, then per window id, package, type, layer
// and the bounds' left, top, right and bottom.
package com.taldevik.shortcuts

import android.graphics.Rect
import android.os.Parcel

object Relay {
    class Window(val id: Int, val pkg: String?, val type: Int, val layer: Int, val bounds: Rect)

    /** The windows per display id. */
    fun decode(bytes: ByteArray): Map<Int, List<Window>> {
        val p = Parcel.obtain()
        try {
            p.unmarshall(bytes, 0, bytes.size)
            p.setDataPosition(0)
            return (0 until p.readInt()).associate {
                val display = p.readInt()
                display to (0 until p.readInt()).map {
                    Window(p.readInt(), p.readString(), p.readInt(), p.readInt(), Rect(p.readInt(), p.readInt(), p.readInt(), p.readInt()))
                }
            }
        } finally {
            p.recycle()
        }
    }
}
