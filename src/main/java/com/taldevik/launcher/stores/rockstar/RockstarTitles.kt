/*
 * Keeps a fixed catalogue of PC titles and turns ids or names into title entries and store
 * catalogue items. Lookups use a map keyed by each entry's id, built once from the list. When a
 * direct id misses, a second map of alias ids is consulted. forName handles one bundle name
 * specially by expanding it into three entries. Image addresses come from each entry's Steam app
 * id, and item combines them with the entry's own fields into a CatalogItem.
 */
package com.taldevik.launcher.stores.rockstar

import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store

/**
 * Rockstar's Windows PC catalogue. Cover/hero/wide art comes from the Steam
 * store CDN by app id.
 */
object RockstarTitles {

    /**
     * List order is the order callers see when reading all. The first two entries share rosTitleId
     * 11 but have different ids, so the id map still gets one key per entry. Only the first entry
     * passes platform. Entries without a page get the store front as their storeUrl in item, which
     * swaps it in whenever page is empty.
     */
    val all: List<RockstarTitle> = listOf(
        RockstarTitle(
            id = "gta5_gen9",
            rosTitleId = 11, name = "Grand Theft Auto V Enhanced",
            exe = "GTA5_Enhanced.exe", registryKey = "Rockstar Games\\GTAV Enhanced",
            steamAppId = 3240220, released = "2025-03-04", platform = "pcrosalt",
            description = "Story mode and GTA Online with ray-traced visuals, " +
                    "faster loading and DualSense support.",
            page = "https://www.rockstargames.com/gta-v",
        ),
        RockstarTitle(
            // Same Rockstar title (ROS 11) as Enhanced above.
            id = "gta5",
            rosTitleId = 11, name = "Grand Theft Auto V Legacy",
            exe = "GTA5.exe", registryKey = "Rockstar Games\\Grand Theft Auto V",
            steamAppId = 271590, released = "2015-04-14",
            description = "Three criminals, one city: the original PC release " +
                    "of Grand Theft Auto V.",
            page = "https://www.rockstargames.com/gta-v",
        ),
        RockstarTitle(
            id = "rdr2", rosTitleId = 13,
            name = "Red Dead Redemption 2",
            exe = "RDR2.exe", registryKey = "Rockstar Games\\Red Dead Redemption 2",
            steamAppId = 1174180, released = "2019-11-05",
            description = "Arthur Morgan and the Van der Linde gang on the run " +
                    "at the end of the outlaw era.",
            page = "https://www.rockstargames.com/reddeadredemption2",
        ),
        RockstarTitle(
            id = "rdr", rosTitleId = 8,
            name = "Red Dead Redemption",
            exe = "RDR.exe", registryKey = "Rockstar Games\\Red Dead Redemption",
            steamAppId = 2668510, released = "2024-10-29",
            description = "John Marston's story, with the Undead Nightmare " +
                    "expansion.",
            page = "https://www.rockstargames.com/reddeadredemption",
        ),

        RockstarTitle(
            id = "gta4", rosTitleId = 1,
            name = "Grand Theft Auto IV: The Complete Edition",
            exe = "GTAIV.exe", registryKey = "Rockstar Games\\Grand Theft Auto IV",
                steamAppId = 12210, released = "2008-12-02",
            description = "Niko Bellic's Liberty City, with The Lost and " +
                    "Damned and The Ballad of Gay Tony.",
            page = "https://www.rockstargames.com/games/IV",
        ),
        RockstarTitle(
            id = "lanoire", rosTitleId = 9,
            name = "L.A. Noire", exe = "LANoire.exe",
            registryKey = "Rockstar Games\\LANoireMTL",
            steamAppId = 110800, released = "2011-11-08",
            description = "A detective story in 1947 Los Angeles.",
            page = "https://www.rockstargames.com/games/lanoire",
        ),
        RockstarTitle(
            id = "lanoirevr", rosTitleId = 24,
            name = "L.A. Noire: The VR Case Files",
            exe = "LANoireVR.exe", registryKey = "Rockstar Games\\LANoireVR",
            steamAppId = 722230, released = "2017-12-15",
            description = "Seven cases from L.A. Noire rebuilt for virtual " +
                    "reality.",
        ),
        RockstarTitle(
            id = "mp3", rosTitleId = 10,
            name = "Max Payne 3", exe = "MaxPayne3.exe",
            registryKey = "Rockstar Games\\MP3MTL",
            steamAppId = 204100, released = "2012-05-29",
            description = "Max Payne, years after New York, working private " +
                    "security in São Paulo.",
            page = "https://www.rockstargames.com/games/maxpayne3",
        ),
        RockstarTitle(
            id = "bully", rosTitleId = 23,
            name = "Bully: Scholarship Edition", exe = "Bully.exe",
            registryKey = "Rockstar Games\\Bully",
                steamAppId = 12200, released = "2008-10-21",
            description = "Jimmy Hopkins against the bullies, teachers and " +
                    "cliques of Bullworth Academy.",
            page = "https://www.rockstargames.com/bully",
        ),
        RockstarTitle(
            id = "gta3unreal", rosTitleId = 28,
            name = "Grand Theft Auto III – The Definitive Edition",
            exe = "Gameface\\Binaries\\Win64\\LibertyCity.exe",
            registryKey = "Rockstar Games\\GTA III - DE",
            steamAppId = 1546970, released = "2021-11-11",
            description = "Liberty City, remastered with new lighting, " +
                    "controls and visual detail.",
        ),
        RockstarTitle(
            id = "gtavcunreal", rosTitleId = 29,
            name = "Grand Theft Auto: Vice City – The Definitive Edition",
            exe = "Gameface\\Binaries\\Win64\\ViceCity.exe",
            registryKey = "Rockstar Games\\GTA Vice City - DE",
            steamAppId = 1546990, released = "2021-11-11",
            description = "Tommy Vercetti's 1980s Vice City, remastered with " +
                    "new lighting, controls and visual detail.",
        ),
        RockstarTitle(
            id = "gtasaunreal", rosTitleId = 30,
            name = "Grand Theft Auto: San Andreas – The Definitive Edition",
            exe = "Gameface\\Binaries\\Win64\\SanAndreas.exe",
            registryKey = "Rockstar Games\\GTA San Andreas - DE",
            steamAppId = 1547000, released = "2021-11-11",
            description = "CJ's return to San Andreas, remastered with new " +
                    "lighting, controls and visual detail.",
        ),
        RockstarTitle(
            id = "gtasa", rosTitleId = 18,
            name = "Grand Theft Auto: San Andreas", exe = "gta_sa.exe",
            registryKey = "Rockstar Games\\GTA: San Andreas",
                steamAppId = 12120, released = "2005-06-07",
            description = "Carl Johnson's return to Los Santos and the state " +
                    "of San Andreas.",
            page = "https://www.rockstargames.com/games/sanandreas",
        ),
        RockstarTitle(
            id = "gtavc", rosTitleId = 27,
            name = "Grand Theft Auto: Vice City", exe = "gta-vc.exe",
            registryKey = "Rockstar Games\\Grand Theft Auto: Vice City",
            steamAppId = 12110, released = "2003-05-12",
            description = "Tommy Vercetti's rise through 1980s Vice City.",
            page = "https://www.rockstargames.com/games/vicecity",
        ),
        RockstarTitle(
            id = "gta3", rosTitleId = 26,
            name = "Grand Theft Auto III", exe = "gta3.exe",
            registryKey = "Rockstar Games\\Grand Theft Auto III",
            steamAppId = 12100, released = "2002-05-20",
            description = "Claude's revenge in Liberty City, the game that " +
                    "took the series into 3D.",
            page = "https://www.rockstargames.com/games/grandtheftauto3",
        ),
    )

    /**
     * associateBy would keep only the last entry if two ids were equal; every id here is distinct.
     * Keys stay exactly as written, and all are lowercase, which the lowercasing in byId depends
     * on. This map is declared after all, so the list already exists when it is built.
     */
    private val byId: Map<String, RockstarTitle> = all.associateBy { it.id }

    // Alias IDs that resolve to a catalogue title.
    private val PARENTS = mapOf(
        "rdr2_sp" to "rdr2", "rdr2_rdo" to "rdr2",
        "rdr2_sp_rgl" to "rdr2", "rdr2_sp_steam" to "rdr2", "rdr2_sp_epic" to "rdr2",
        // The trilogy bundle resolves to San Andreas DE.
        "gtatrilogy" to "gtasaunreal",
    )

    /**
     * Resolve the titles for a catalogue/wishlist name. The trilogy
     * expands to its three Definitive Edition parts.
     */
    fun forName(name: String): List<RockstarTitle> =
        if (name.equals("gtatrilogy", ignoreCase = true)) {
            // Matching ignores case, so "GTATrilogy" also yields the three Definitive Editions, in
            // the order III, Vice City, San Andreas. mapNotNull drops any of these ids that is not
            // in the catalogue. Because this branch runs first, the trilogy alias in PARENTS only
            // affects direct byId callers, where it gives San Andreas DE alone.
            listOf("gta3unreal", "gtavcunreal", "gtasaunreal")
                .mapNotNull { byId[it] }
        } else {
            // Any other name goes through byId, so alias ids resolve here too. An unknown name
            // gives an empty list, not null.
            listOfNotNull(byId(name))
        }

    /**
     * Trace: "RDR2_SP" is lowercased to "rdr2_sp", misses the id map, is found in PARENTS as
     * "rdr2", and returns that entry. A null id returns null. Aliases resolve only one level deep,
     * so every PARENTS value must be a real catalogue id. Inside this function, the bracket lookup
     * and byId::get refer to the private map, not to this function.
     */
    fun byId(id: String?): RockstarTitle? =
        id?.lowercase()?.let { byId[it] ?: PARENTS[it]?.let(byId::get) }

    /**
     * Tall 600x900 library art, keyed only by steamAppId. item uses it as tallImageUrl.
     */
    fun cover(t: RockstarTitle) =
        "https://cdn.cloudflare.steamstatic.com/steam/apps/${t.steamAppId}/library_600x900.jpg"
    /**
     * Wide hero banner, used by item as imageUrl.
     */
    fun hero(t: RockstarTitle) =
        "https://cdn.cloudflare.steamstatic.com/steam/apps/${t.steamAppId}/library_hero.jpg"
    /**
     * The header image under the same app id. Because both GTA V entries have their own app ids,
     * each gets separate art.
     */
    fun wide(t: RockstarTitle) =
        "https://cdn.cloudflare.steamstatic.com/steam/apps/${t.steamAppId}/header.jpg"

    /**
     * owned defaults to false. Store, developer and publisher are fixed for every item built here.
     * releaseDate and description are copied unchanged from the entry.
     */
    fun item(
        t: RockstarTitle,
        owned: Boolean = false,
        extra: Map<String, String> = emptyMap(),
    ) = CatalogItem(
        store = Store.ROCKSTAR,
        id = t.id,
        title = t.name,
        imageUrl = hero(t),
        tallImageUrl = cover(t),
        storeUrl = t.page.ifEmpty { "https://store.rockstargames.com" },
        releaseDate = t.released,
        description = t.description,
        owned = owned,
        developer = "Rockstar Games",
        publisher = "Rockstar Games",
        extra = buildMap {
            // The title id is stored as text, so the Legacy entry gives "11".
            put("rosTitleId", t.rosTitleId.toString())
            // putAll runs after the rosTitleId put, so a caller's extra map containing a
            // "rosTitleId" key replaces the catalogue value.
            putAll(extra)
        },
    )
}
