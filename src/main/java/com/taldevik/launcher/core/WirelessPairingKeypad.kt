package com.taldevik.launcher.core

/**
 * The wireless-pairing code entry, as a pure value: digit accumulation and
 * readiness, separate from the on-screen keypad view.
 */
class WirelessPairingKeypad {
  var digits: String = ""
    private set

  val ready: Boolean
    get() = digits.length == LENGTH

  /** Slot text for the display row: typed digits, en-dash fill. */
  val display: String
    get() = digits.padEnd(LENGTH, '\u2013')

  /**
   * Applies one key press; returns true when [digits] actually changed.
   *
   * DELETE drops the last char; SUBMIT is handled by the caller and is a
   * no-op here; a digit appends, capped at [LENGTH].
   */
  fun press(key: Int): Boolean {
    val next =
      when (key) {
        // DELETE on an empty code leaves it empty, so press returns false.
        DELETE -> digits.dropLast(1)
        in 0..9 -> if (ready) digits else digits + key
        else -> digits
      }
    // A digit on a full code, SUBMIT or any other unknown id leaves digits unchanged and returns
    // false; for example, 7 on "123456" does nothing.
    if (next == digits) {
      return false
    }
    digits = next
    return true
  }

  fun clear() {
    digits = ""
  }

  companion object {
    /** The wireless-pairing code is exactly six digits. */
    const val LENGTH = 6

    /** Key ids — digits are 0..9 themselves. */
    const val DELETE = 10

    const val SUBMIT = 11

    /**
     * Exactly [LENGTH] decimal digits after trimming; anything else reads
     * as no code.
     */
    fun parseReply(text: CharSequence?): String? =
      text
        ?.toString()
        ?.trim()
        ?.takeIf { it.length == LENGTH && it.all { c -> c in '0'..'9' } }
  }
}
