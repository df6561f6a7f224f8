/*
 * Downloads artwork for a game, scales it and stores it as JPEG files: a wide image and,
 * optionally, a 600x900 portrait cover. fetch first tries the fixed key-art URL mapped to the
 * product code, then falls back to the shop page for the slug, where imageUrl picks the og:image
 * or a catalog thumbnail whose host passes allowed. Every download goes through get, which uses
 * HTTPS only, handles redirects and cookies itself and caps the body size through readLimited.
 * Calls share nothing but the constant tables and patterns; each call blocks and builds its own
 * cookie store.
 */
package com.taldevik.launcher.stores.battlenet

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.min

/**
 * Artwork for Battle.net games: a fixed key-art image per product code where
 * one is known, otherwise the image taken from the game's US shop page.
 */
object BlizzardArt {

    // Widest image kept; larger ones are scaled down to it.
    private const val WIDE = 1280

    // Byte limits for a downloaded image and for a shop page.
    private const val MAX_IMAGE = 12 shl 20
    /**
     * 12 shl 20 is 12,582,912 bytes (12 MiB); this one is 16 shl 20 = 16,777,216 bytes.
     */
    private const val MAX_PAGE = 16 shl 20

    /**
     * The slug is appended to this prefix as it is, without encoding.
     */
    private const val SHOP = "https://us.shop.battle.net/en-us/product/"
    private const val KEY_ART_CATALOG = "https://catalog.blzstatic.com/"
    private const val KEY_ART_ASSETS = "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/"

    // Key art per Battle.net product code.
    internal val KEY_ART = mapOf(
        "WoW"   to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/blt80af93933ab07df3/68b8bf2d804a9776216cd63e/Midnight_keyart.png",
        "WoWC"  to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/blt6a80c8e7260f84f2/690d2219b415dd246153245b/BCC.png",
        "WoWF"  to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/blt1d58537e928b17c5/6ae2c99668c747dd1b4f558b/WoW_Forever_AnimatedTrailerSupportAssets_BnetShop_1920x1080.png",
        "D3"    to "https://catalog.blzstatic.com//f96/8d92f4d8bd316d3787f02d8a86935d6a-Store_Product_960x540_D3.jpg",
        "D3CN"  to "https://catalog.blzstatic.com//f96/8d92f4d8bd316d3787f02d8a86935d6a-Store_Product_960x540_D3.jpg",
        "S2"    to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/blt4b6d6857f147a6de/61254804841f180993fedb61/6885-32192.png",
        "S1"    to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/blt03d69a4563a6ae63/6a34b50f799ece2cb2da248c/9458-28298.jpg",
        "WTCG"  to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/blt5a3d84e1d0b2bbcf/662aea9f842cecfd4fd95327/HS_Key_Art_SG2.png",
        "Hero"  to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/blt73de967d17ca81ca/67db7dea931b380b4c76239a/Hanamura_Loading_Screen7.png",
        "W3"    to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/blt66c211421d2c5495/6a7e66d8dee8846a67cba6fa/WC_Rebirth_Announce_BnetShop_ComparsionCard_Reforged_1920x1080.png",
        "VIPR"  to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/bltd11d425fcbbe3c46/63eecbbd1e040260dfbede83/BO4_(2).png",
        "ODIN"  to "https://catalog.blzstatic.com//ffe/5e9926e8de75095fa953b8e71aea966c-_Kronos-Bnet_Game-Card_Feature_3A_Standard-960x540.jpg",
        "LAZR"  to "https://catalog.blzstatic.com//7f/ec4770b465f107f24f9a46a66d163ab9-Lazarus-Bnet_Placeholder-Card_PDG-960x540-For_20200331.jpg",
        "ZEUS"  to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/blt3e4e126b8153648b/63eeca6b998e686b2e53b748/CW-keyArt-thumb.jpg",
        "FORE"  to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/bltff4d6ec7afd2e49a/63f695ff583a5b674fbcde69/CODVG_Reveal_Ultimate_Keyart_Textless-Bnet-Launcher_Content_UI_(Phoenix)-1920x1080_01a_FINAL.jpg",
        "AUKS"  to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/bltd31831eda9199937/62abc0df5cbe472513c0ce59/Cortez_Base_Game-Bnet_Game-Card_Feature-960x540.jpg",
        "PNTA"  to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/bltd6fa384b60ff3fbd/64cc2fe367e57a3aa2cec653/Jupiter_Coming_Soon-Bnet_Game-Content_UI_(Phoenix)-EN-1920x1080_textless.jpg",
        "WLBY"  to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/blt861e34883e31a113/63eec7f166192b60e0205205/CB4_Launch_Keyart_CTA_02-Bnet-Launcher_Launcher_2.0-1920x1080_textless.jpg",
        "RTRO"  to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/bltc2737ca8175c8330/620d7693f2a06e30446fa9c7/BCO_PR_Shop_Assets_prod-thumb_TS01.jpg",
        "ANBS"  to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/bltcd126fd51eb09be1/6a21ee1fc451656b3d6841b5/DI_Art_Warlock-Login_illustration_(all_classes)-Illustration_(2).png",
        "Fen"   to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/blt8de255bf153ad1e2/63d0275cd791066264c678f4/en_D4_pre-purchase_blog_1920x1080_Primary_TS01.jpg",
        "D1"    to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/bltf183b52d38f5d94e/65a089802357a8ed25a05da1/blizzard_diablo_launch_desktop_shopproductasset_bchbnet_stat_enus_1920x1080_EE01.png",
        "W1"    to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/blt20214ec16801085a/65a07418cd72b186912c1fac/blizzard_warcraft1_launch_desktop_shopproductasset_bchbnet_stat_enus_1920x1080_EE01.png",
        "W2"    to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/blt45a874eacd7a27e4/65a08bf2db6bb9361a1fbc63/blizzard_warcraft2_launch_desktop_shopproductasset_bchbnet_stat_enus_1920x1080_EE01.png",
        "W1R"   to "https://catalog.blzstatic.com//7d/405b3c58ecc70c495dcf4b333cdd9e01-WC01_keyArt_finalcopy.png",
        "W2R"   to "https://catalog.blzstatic.com//7d/924e7c287781c84865b662d20029680c-WC02_KeyArt_finalcopyV2.png",
        "GRY"   to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/bltd22bde30bb1b973e/652d87d52c84c8e75f881b5f/SplashAnims_landscape_1.png",
        "ARIS"  to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/bltc5face49eea05c7e/67ca48cb4b61d73198918ba6/shop_product_feature_card_aries_standard.webp",
        "SCOR"  to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/blt82dbffc2b51e8aa1/67a562cc7113284f3b17ff7d/phx_notification_browsing_card_scorpio_announce.webp",
        "ARK"   to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/blt4a061067c30285dc/6837812aedfd13b46a16c38b/shop_asset_gallery_card_arkansas_wishlist.webp",
        "AQUA"  to "https://blz-contentstack-images.akamaized.net/v3/assets/bltf408a0557f4e4998/blte982469df0746ee4/672ea9f71dee4754a60cde05/shop_product_edition_card_avowed_standard.jpg",
    )

    // og:image is the page's own artwork, unless it is a YouTube thumbnail;
    // those are skipped in favour of the shop images.
    private val OG = Regex("""<meta property="og:image" content="(https://[^"]+)"""")

    // Shop images appear as `//catalog.blzstatic.com/...` in the page, possibly
    // inside escaped JSON.
    private val THUMB = Regex("""\\?"imageUrl\\?":\\?"(//catalog\.blzstatic\.com/[^"\\]+)""")

    // Hosts an image may come from, checked on the parsed host.
    private val HOSTS = listOf(
        ".blzstatic.com",
        ".blz-contentstack.com",
        "blz-contentstack-images.akamaized.net",
    )

    /**
     * Fetches the game's artwork and writes it, scaled to at most [WIDE] pixels
     * wide, to `wide`, and a 600x900 cover cropped from its centre to `cover`
     * if one is given. Returns false when no image was found. Blocking.
     */
    fun fetch(code: String, slug: String, wide: File, cover: File?): Boolean {
        // A key-art failure, whether thrown or null, falls through to the shop page; exceptions
        // from shopImage are not caught here and reach the caller.
        val art = runCatching { KEY_ART[code]?.let(::image) }.getOrNull()
            ?: shopImage(slug)
            ?: return false
        try {
            // Scaling keeps the aspect ratio with integer division: a 1920x1080 image becomes 1280
            // wide and 1080*1280/1920 = 720 high; images 1280 wide or narrower are kept as
            // decoded.
            val img = if (art.width > WIDE) {
                Bitmap.createScaledBitmap(art, WIDE, art.height * WIDE / art.width, true)
            } else art
            save(img, wide)
            if (cover != null) {
                // The crop is the widest 2:3 strip that fits, centred horizontally and starting at
                // the top edge. For 1280x720, side = min(1280, 480) = 480, so the strip is 480x720
                // taken from x = 400; because side never exceeds height*2/3, side*3/2 never
                // exceeds the height.
                val side = min(img.width, img.height * 2 / 3)
                val crop = Bitmap.createBitmap(img, (img.width - side) / 2, 0, side, side * 3 / 2)
                save(Bitmap.createScaledBitmap(crop, 600, 900, true), cover)
            }
            return true
        } finally {
            // The decoded bitmap is recycled even when saving throws; img is this same object when
            // no scaling happened, so recycling must wait until both saves are done.
            art.recycle()
        }
    }

    /**
     * Any query on the URL is replaced by the width hint, and redirects are refused, so a URL that
     * answers with a 30x gives null. decodeByteArray also gives null for bytes it cannot decode.
     */
    private fun image(url: String): Bitmap? {
        // Ask the CDN for a bounded width.
        val bytes = get(URL("${url.substringBefore('?')}?imwidth=$WIDE"), MAX_IMAGE, follow = false)
            ?: return null
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /** The shop image this game should show, or null. */
    private fun shopImage(slug: String): Bitmap? {
        // The page is fetched through redirects and decoded with the platform default charset
        // before the patterns run over it; a missing page or no usable image URL gives null.
        val page = get(URL("$SHOP$slug"), MAX_PAGE, follow = true) ?: return null
        return image(imageUrl(String(page)) ?: return null)
    }

    // Downloads over HTTPS only, keeping cookies across at most eight requests
    // (redirects followed only when `follow` is set). Null on any other status
    // or when the body exceeds `limit` bytes.
    private fun get(start: URL, limit: Int, follow: Boolean): ByteArray? {
        // A fresh in-memory cookie store per call, so cookies set by one redirect hop are sent on
        // the next but never carry over to other downloads.
        val cookies = CookieManager(null, CookiePolicy.ACCEPT_ALL)
        var url = start
        // Eight passes at most: the returns inside the lambda leave get itself, and running out of
        // passes while still being redirected ends in null after the loop.
        repeat(8) {
            if (url.protocol != "https") return null // no cleartext after a 30x
            val conn = url.openConnection() as HttpURLConnection
            // Redirects are handled here so that each hop gets the HTTPS check, the timeouts (15 s
            // connect, 20 s read) and the stored cookies.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.setRequestProperty("User-Agent", "TaldeVik")
            // The store answers with header names mapped to value lists, which are joined with ";
            // " into one header; empty lists add nothing.
            cookies.get(url.toURI(), emptyMap()).forEach { (k, v) ->
                if (v.isNotEmpty()) conn.setRequestProperty(k, v.joinToString("; "))
            }
            try {
                val status = conn.responseCode
                // Response cookies are stored before the status is judged, so a redirect that sets
                // a cookie has it sent to the next location.
                cookies.put(url.toURI(), conn.headerFields)
                // Only exactly 200 counts as success; other 2xx codes give null.
                if (status == 200) return conn.inputStream.use { it.readLimited(limit) }
                if (!follow || status !in 301..308) return null
                // Location is resolved against the current URL, so relative targets work; a
                // redirect without Location ends the download with null.
                url = URL(url, conn.getHeaderField("Location") ?: return null)
            } finally {
                conn.disconnect()
            }
        }
        return null
    }

    internal fun imageUrl(page: String): String? {
        val og = OG.find(page)?.groupValues?.get(1)?.takeIf { "youtube" !in it && "maxresdefault" !in it }
        // Bundle images are skipped.
        val thumbs = THUMB.findAll(page).map { it.groupValues[1] }
            .filter { "_bundle" !in it }
            .map { "https:$it" }
        return (sequenceOf(og) + thumbs).filterNotNull().firstOrNull(::allowed)
    }

    /**
     * A leading dot matches the bare domain or any subdomain: blzstatic.com and
     * catalog.blzstatic.com pass, while someblzstatic.com does not end with .blzstatic.com and
     * fails. An unparsable URL is rejected. Only the host is checked here; HTTPS is enforced later
     * in get.
     */
    internal fun allowed(url: String): Boolean {
        val host = runCatching { URL(url).host }.getOrNull() ?: return false
        return HOSTS.any { host == it.trimStart('.') || host.endsWith(it) }
    }

    private fun save(bmp: Bitmap, file: File) {
        // Written to a temporary file first, then renamed over the target.
        val tmp = File("${file.path}.tmp")
        // The output is always JPEG at quality 90, whatever the target's extension; a false result
        // from compress becomes an IOException, and use closes the stream either way.
        tmp.outputStream().use { out ->
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw IOException("not saved")
        }
        // A failed rename throws, so fetch never returns true for art that was not kept.
        if (!tmp.renameTo(file)) throw IOException("not kept")
    }

    /**
     * Reads in 64 KiB chunks and checks the total after each chunk, so up to limit plus one chunk
     * may be buffered before giving up; a body of exactly limit bytes is accepted. Closing the
     * stream is left to the caller's use.
     */
    private fun InputStream.readLimited(limit: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            if (out.size() > limit) return null // too big
        }
        return out.toByteArray()
    }
}
