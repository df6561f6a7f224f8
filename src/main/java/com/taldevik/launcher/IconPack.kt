/*
 * Loads third-party launcher icon packs and maps app components to drawables in them. One
 * shared-preferences file holds the chosen pack and the app-colour switch. active() reads that
 * choice and reuses the cached Loaded while the pack's lastUpdateTime is unchanged; otherwise it
 * fetches the pack's Resources and parses its appfilter into a Filter. Loaded.icon turns a
 * component into candidate drawable names, and plated layers a given icon with the pack's back,
 * mask and upon images through compose. Failures throughout become null or empty results rather
 * than exceptions.
 */
package com.taldevik.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Xml
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.palette.graphics.Palette
import org.xmlpull.v1.XmlPullParser
import java.time.LocalDate
import kotlin.math.roundToInt

object IconPack {
    private const val PREFS = "home_launcher"
    private const val KEY = "icon_pack"
    private const val APP_COLORS = "icon_pack_app_colors"
    /**
     * Written as the selection when no pack is chosen; selected() falls back to it, and active()
     * treats it as "no pack".
     */
    const val NONE = ""
    private const val DRAWABLES = "drawable"
    private const val FILTER = "appfilter"
    /**
     * A pack that answers both actions is listed once, because installed() dedupes by package
     * name.
     */
    private val ACTIONS = listOf("org.adw.launcher.THEMES", "com.novalauncher.THEME")

    data class Pack(val packageName: String, val label: String)

    /**
     * orEmpty() is needed because getString is typed nullable even when it is given a default.
     */
    fun selected(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, NONE).orEmpty()

    fun select(context: Context, pack: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, pack).apply()
    }

    // Whether plated icons tint the pack's back with the app icon's dominant colour.
    fun appColors(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(APP_COLORS, false)

    fun setAppColors(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(APP_COLORS, on).apply()
    }

    // Every pack Android lists for the launcher-theme intents AND that carries an
    // appfilter. Packs that register as theme providers but ship none are skipped.
    fun installed(context: Context): List<Pack> {
        val pm = context.packageManager
        // Queries every action, dedupes by package, then keeps only packs whose appfilter opens:
        // withXml returns true from the block, or null on failure, hence the == true test. Labels
        // that are blank after trimming fall back to the package name.
        return ACTIONS
            .flatMap { action -> pm.queryIntentActivities(Intent(action), 0) }
            .map { it.activityInfo.applicationInfo }
            .distinctBy { it.packageName }
            .filter { app ->
                resources(pm, app.packageName)?.let { r -> withXml(r, app.packageName, FILTER) { true } } == true
            }
            .map { app ->
                Pack(app.packageName, app.loadLabel(pm).toString().trim().ifEmpty { app.packageName })
            }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.label })
    }

    /**
     * The pack name and updatedAt are the cache key that active() compares before it reuses this
     * instance.
     */
    class Loaded(
        private val resources: Resources,
        internal val pack: String,
        internal val updatedAt: Long,
        private val filter: Filter,
    ) {
        fun icon(component: ComponentName, densityDpi: Int): Drawable? {
            // flattenToString yields the same "pkg/full.Class" form that componentKey stores, so
            // lookups match the parsed map keys.
            val key = component.flattenToString()
            // Candidates are tried in order, and the first that resolves wins. For example,
            // calendar prefix "cal_" on the 7th tries "cal_7" and then the plain item drawable.
            return filter.names(key, LocalDate.now().dayOfMonth)
                .firstNotNullOfOrNull { name -> load(resources, pack, name, densityDpi) }
        }

        /**
         * True only when the appfilter named an iconback image.
         */
        val hasBack: Boolean get() = filter.plate?.back != null

        // Draws the icon onto the pack's back/mask/upon images.
        fun plated(icon: Drawable, size: Int, densityDpi: Int, appColor: Boolean): Drawable? {
            val plate = filter.plate ?: return null
            // Rasterised to size×size, and compose takes its output size from this bitmap's width.
            val source = icon.toBitmap(size, size)

            // 0 means Palette found no dominant colour; the back keeps its own colour then.
            val tint = if (appColor) {
                // The dominant colour is read from the app's own icon, not from the pack images.
                Palette.from(source).generate().getDominantColor(0)
                    .takeUnless { it == 0 }
            } else null

            return BitmapDrawable(
                resources,
                compose(
                    source,
                    platedImage(size, densityDpi, plate.back),
                    platedImage(size, densityDpi, plate.mask),
                    platedImage(size, densityDpi, plate.upon),
                    plate.scale,
                    backColor = tint,
                ),
            )
        }

        /**
         * A null name or an unresolved drawable gives null, and compose then skips that layer.
         */
        private fun platedImage(size: Int, densityDpi: Int, name: String?): Bitmap? {
            if (name == null) return null
            return load(resources, pack, name, densityDpi)?.toBitmap(size, size)
        }
    }

    // Reused while the selected pack and its install time stay the same.
    @Volatile private var cached: Loaded? = null

    fun active(context: Context): Loaded? {
        val pack = selected(context)
        if (pack == NONE) return null
        val pm = context.packageManager

        // An updated pack invalidates the cache.
        val updatedAt = runCatching { pm.getPackageInfo(pack, 0).lastUpdateTime }.getOrNull() ?: return null
        cached?.let { if (it.pack == pack && it.updatedAt == updatedAt) return it }

        val resources = resources(pm, pack) ?: return null
        // A missing or unparsable appfilter leaves no active pack.
        val filter = withXml(resources, pack, FILTER) { parse(it) } ?: return null
        return Loaded(resources, pack, updatedAt, filter).also { cached = it }
    }

    /**
     * Resolves a single named drawable from any pack, bypassing the cache.
     */
    fun drawable(context: Context, pack: String, name: String, densityDpi: Int): Drawable? {
        val pm = context.packageManager
        val resources = resources(pm, pack) ?: return null
        return load(resources, pack, name, densityDpi)
    }

    // Everything this pack names — the picker grid. drawable.xml first; the
    // appfilter is only consulted when that lists nothing.
    fun names(context: Context, pack: String): List<String> {
        val pm = context.packageManager
        val resources = resources(pm, pack) ?: return emptyList()
        val drawables = withXml(resources, pack, DRAWABLES) { parseNames(it) }
        if (!drawables.isNullOrEmpty()) return drawables
        // The fallback offers each distinct drawable that the appfilter maps to, sorted
        // alphabetically.
        return withXml(resources, pack, FILTER) { parse(it).icons.values.distinct().sorted() }.orEmpty()
    }

    private fun resources(pm: PackageManager, pack: String): Resources? =
        runCatching { pm.getResourcesForApplication(pack) }.getOrNull()

    private fun load(resources: Resources, pack: String, name: String, densityDpi: Int): Drawable? {
        // getIdentifier returns 0 when nothing matches, so drawable is tried first and mipmap
        // second.
        val id = resources.getIdentifier(name, "drawable", pack)
            .takeIf { it != 0 }
            ?: resources.getIdentifier(name, "mipmap", pack).takeIf { it != 0 }
            ?: return null
        // Any exception from resolving or decoding the resource yields null instead of crashing
        // the caller.
        return runCatching {
            ResourcesCompat.getDrawableForDensity(resources, id, densityDpi, null)
        }.getOrNull()
    }

    data class Filter(
        val icons: Map<String, String>,
        val calendars: Map<String, String>,
        val plate: Plate?,
    ) {
        // The calendar icon for the given day first, then the plain icon.
        fun names(component: String, day: Int): List<String> =
            listOfNotNull(calendars[component]?.plus(day), icons[component])
    }

    /**
     * scale is the fraction of the side that the app icon occupies inside the plate; parse
     * defaults it to 1.
     */
    data class Plate(val back: String?, val mask: String?, val upon: String?, val scale: Float)

    // Icon scaled into the centre, mask cut out of it, back drawn behind, upon drawn on top.
    internal fun compose(
        icon: Bitmap,
        back: Bitmap?,
        mask: Bitmap?,
        upon: Bitmap?,
        scale: Float,
        backColor: Int? = null,
    ): Bitmap {
        val size = icon.width
        /**
         * Example: size 192 and scale 0.8 give 192 × 0.2 / 2 = 19.2, which rounds to 19, so the
         * icon is drawn into (19,19)-(173,173). A scale above 1 makes the inset negative and the
         * icon overflows the edges.
         */
        val inset = ((size * (1 - scale)) / 2).roundToInt()
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val whole = Rect(0, 0, size, size)

        /**
         * Order matters. The mask is applied while only the icon is on the canvas, so DST_OUT
         * erases the icon where the mask is opaque and leaves the back untouched.
         */
        canvas.drawBitmap(icon, null, Rect(inset, inset, size - inset, size - inset), paint)
        mask?.let {
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
            canvas.drawBitmap(it, null, whole, paint)
        }
        back?.let {
            // DST_OVER paints the back only beneath pixels that already exist, which places it
            // behind the masked icon.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
            // SRC_IN keeps the back's alpha shape but replaces its colours with the tint; a null
            // tint leaves the back unchanged.
            paint.colorFilter = backColor?.let { color -> PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) }
            canvas.drawBitmap(it, null, whole, paint)
        }
        /**
         * Both are reset so the upon image draws with ordinary source-over on top of everything.
         */
        paint.xfermode = null
        paint.colorFilter = null
        upon?.let { canvas.drawBitmap(it, null, whole, paint) }
        return out
    }

    // Looks the file up in res/xml, then res/raw, then assets; null on any failure.
    private fun <T> withXml(resources: Resources, pack: String, file: String, block: (XmlPullParser) -> T): T? =
        runCatching {
            // Both identifiers are looked up first; res/xml is preferred because getXml returns a
            // parser over compiled XML.
            val id = resources.getIdentifier(file, "xml", pack)
            val raw = resources.getIdentifier(file, "raw", pack)
            if (id != 0) {
                resources.getXml(id).use { block(it) }
            } else {
                (if (raw != 0) resources.openRawResource(raw) else resources.assets.open("$file.xml")).use { stream ->
                    block(Xml.newPullParser().also { it.setInput(stream, null) })
                }
            }
        }.getOrNull()

    internal fun parse(xml: XmlPullParser): Filter {
        val icons = HashMap<String, String>()
        val calendars = HashMap<String, String>()
        // Only the first iconback/iconupon/iconmask counts.
        var back: String? = null
        var fore: String? = null
        var mask: String? = null
        // Starts at 1 (no shrink). A missing or non-numeric factor keeps the previous value, so
        // the last valid scale tag wins, unlike the image tags.
        var scale = 1f
        forEachTag(xml) {
            when (xml.name) {
                "iconback" -> back = back ?: xml.img1()
                "iconupon" -> fore = fore ?: xml.img1()
                "iconmask" -> mask = mask ?: xml.img1()
                "scale" -> scale = xml.getAttributeValue(null, "factor")?.toFloatOrNull() ?: scale
                "calendar" -> {
                    val key = componentKey(xml.getAttributeValue(null, "component"))
                    val prefix = xml.getAttributeValue(null, "prefix")?.trim()
                    // putIfAbsent keeps the first entry for a component. Entries with an
                    // unparsable component or a blank prefix are dropped.
                    if (key != null && !prefix.isNullOrEmpty()) calendars.putIfAbsent(key, prefix)
                }
                "item" -> {
                    val key = componentKey(xml.getAttributeValue(null, "component"))
                    val drawable = xml.getAttributeValue(null, "drawable")?.trim()
                    if (key != null && !drawable.isNullOrEmpty()) icons.putIfAbsent(key, drawable)
                }
            }
        }
        // A Plate exists only if at least one image was named; otherwise plated() returns null.
        val plate = if (back != null || mask != null || fore != null) {
            Plate(back, mask, fore, scale)
        } else null
        return Filter(icons, calendars, plate)
    }

    // Components are written as "ComponentInfo{pkg/cls}" or "pkg/cls"; normalized
    // so they match ComponentName.flattenToString().
    internal fun componentKey(component: String?): String? =
        component
            ?.trim()
            ?.removePrefix("ComponentInfo{")
            ?.removeSuffix("}")
            ?.let(ComponentName::unflattenFromString)
            ?.flattenToString()

    private fun XmlPullParser.img1(): String? =
        getAttributeValue(null, "img1")?.trim()?.takeIf { it.isNotEmpty() }

    internal fun parseNames(xml: XmlPullParser): List<String> {
        // LinkedHashSet drops duplicates while keeping the order in which names first appear in
        // the file.
        val names = LinkedHashSet<String>()
        forEachTag(xml) {
            if (xml.name == "item") {
                xml.getAttributeValue(null, "drawable")?.trim()?.takeIf { it.isNotEmpty() }?.let(names::add)
            }
        }
        return names.toList()
    }

    private inline fun forEachTag(xml: XmlPullParser, block: () -> Unit) {
        // Walks from the parser's current event, so a fresh parser covers the whole document. The
        // block reads attributes of the start tag the parser is currently on.
        var event = xml.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) block()
            event = xml.next()
        }
    }
}
