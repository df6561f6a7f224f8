package com.taldevik.launcher.stores.gamejolt

import org.json.JSONObject

// One answer from a Game Jolt site-api call: the status code and the parsed JSON
// body (payload or error). ok is true for 2xx.
class GameJoltAnswer(val code: Int, val json: JSONObject?) {
  /**
   * payload and user are null when the body didn't parse or lacks that key.
   */
  val ok get() = code in 200..299
  val payload get() = json?.optJSONObject("payload")
  val user get() = json?.optJSONObject("user")
}
