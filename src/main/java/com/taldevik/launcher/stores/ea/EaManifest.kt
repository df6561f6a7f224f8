package com.taldevik.launcher.stores.ea

import java.io.File
import java.io.IOException
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * The manifest of an installed title folder, __Installer/installerdata.xml: the launchers (filePath, parameters and whether each is a
 * trial), the touchup executable, the contentIDs and the titles per locale. The file may be UTF-16 with a byte order mark or UTF-8, so
 * it is decoded by its first bytes before parsing. launcher() is the game, not a trial entry listed in the same file.
 */
internal class EaManifest(
  val version: String,
  val launchers: List<Launcher>,
  val touchupPath: String,
  val touchupParameters: String,
  val contentIds: List<String> = emptyList(),
  val titles: Map<String, String> = emptyMap()
) {
  class Launcher(val path: String, val parameters: String, val trial: Boolean)

  /** The title for the locale, falling back to the "" entry, then to any title there is. */
  fun title(locale: String): String? = titles[locale] ?: titles[""] ?: titles.values.firstOrNull()

  /** The game binary to boot: the first launcher that is not a trial, falling back to the first one if every entry were. */
  fun launcher(): Launcher? = launchers.firstOrNull { !it.trial } ?: launchers.firstOrNull()

  companion object {
    const val RELATIVE = "__Installer/installerdata.xml"

    /** The file's text: UTF-16 when the bytes start with a byte order mark, UTF-8 otherwise. */
    fun decode(bytes: ByteArray): String {
      val utf16 = bytes.size >= 2 && (bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() || bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte())
      return (if (utf16) String(bytes, Charsets.UTF_16) else String(bytes, Charsets.UTF_8)).trimStart(*charArrayOf())
    }

    /** The manifest directly in the folder, else the one found below it. Null when there is none or it cannot be read. */
    fun read(folder: File): EaManifest? {
      val file = File(folder, RELATIVE).takeIf { it.isFile }
        ?: EaPaths.find(folder, RELATIVE)
        ?: return null
      return runCatching { parse(decode(file.readBytes())) }.getOrNull()
    }

    @Throws(IOException::class, XmlPullParserException::class)
    fun parse(xml: String): EaManifest {
      val parser = XmlPullParserFactory.newInstance().newPullParser()
      // The text is already decoded, so the XML declaration is dropped before parsing.
      parser.setInput(StringReader(xml.replace(Regex("^<\\?xml[^>]*\\?>"), "")))
      val stack = ArrayList<String>()
      val launchers = ArrayList<Launcher>()
      val contentIds = ArrayList<String>()
      val titles = LinkedHashMap<String, String>()
      var path = ""; var parameters = ""; var trial = false; var version = ""
      var touchupPath = ""; var touchupParameters = ""
      var locale = ""
      while (parser.eventType != XmlPullParser.END_DOCUMENT) {
        when (parser.eventType) {
          XmlPullParser.START_TAG -> {
            stack.add(parser.name)
            if (parser.name.equals("gameVersion", true)) parser.getAttributeValue(null, "version")?.let { version = it }
            if (parser.name.equals("launcher", true)) { path = ""; parameters = ""; trial = false }
            // Each localeInfo block sets the locale its title belongs to.
            if (parser.name.equals("localeInfo", true)) locale = parser.getAttributeValue(null, "locale") ?: ""
          }
          XmlPullParser.TEXT -> {
            val text = parser.text.trim(); val name = stack.lastOrNull() ?: ""; val parent = stack.getOrNull(stack.size - 2) ?: ""
            if (text.isNotEmpty()) when {
              parent.equals("launcher", true) && name.equals("filePath", true) -> path = text
              parent.equals("launcher", true) && name.equals("parameters", true) -> parameters = text
              parent.equals("launcher", true) && name.equals("trial", true) -> trial = text.equals("true", true) || text == "1"
              (parent.equals("touchup", true) || parent.equals("executable", true)) && name.equals("filePath", true) -> touchupPath = text
              (parent.equals("touchup", true) || parent.equals("executable", true)) && name.equals("parameters", true) -> touchupParameters = text
              parent.equals("contentIDs", true) && name.equals("contentID", true) -> contentIds.add(text)
              parent.equals("localeInfo", true) && name.equals("title", true) && locale.isNotEmpty() -> titles[locale] = text
            }
          }
          XmlPullParser.END_TAG -> {
            if (parser.name.equals("launcher", true) && path.isNotEmpty()) launchers.add(Launcher(path, parameters, trial))
            stack.removeLastOrNull()
          }
        }
        parser.next()
      }
      return EaManifest(version, launchers, touchupPath, touchupParameters, contentIds, titles)
    }
  }
}
