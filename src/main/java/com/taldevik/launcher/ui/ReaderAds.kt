/*
 * Decides whether a host belongs to a fixed set of ad and tracking domains, matching suffixes
 * label by label.
 */
package com.taldevik.launcher.ui

object ReaderAds {
    /**
     * Each suffix that blocks tries is compared exactly against these entries, so listing a domain
     * also covers all of its subdomains.
     */
    private val HOSTS = setOf(
        "doubleclick.net", "googlesyndication.com", "googleadservices.com", "adservice.google.com",
        "google-analytics.com", "googletagservices.com", "googletagmanager.com", "amazon-adsystem.com",
        "adnxs.com", "criteo.com", "criteo.net", "taboola.com", "outbrain.com", "pubmatic.com",
        "rubiconproject.com", "casalemedia.com", "openx.net", "moatads.com", "scorecardresearch.com",
        "quantserve.com", "adsafeprotected.com", "3lift.com", "sharethrough.com", "teads.tv",
        "yieldmo.com", "media.net", "smartadserver.com", "adform.net", "bidswitch.net", "lijit.com",
        "sonobi.com", "indexww.com", "gumgum.com", "nativo.com", "zemanta.com", "primis.tech",
        "connatix.com", "playwire.com", "fandomadtags.com", "kargo.com", "33across.com", "onetag-sys.com",
        "adsrvr.org", "id5-sync.com", "ezoic.net", "ezojs.com", "mediavine.com", "intergient.com",
        "nitropay.com", "freestar.io", "pbxai.com",
    )

    // True if the host or any of its parent domains (down to two labels) is a listed ad host.
    fun blocks(host: String?): Boolean {
        // A null host is never blocked; lowercasing makes the comparison case-insensitive.
        var candidate = host?.lowercase() ?: return false
        while (candidate !in HOSTS) {
            val dot = candidate.indexOf('.')
            // Stops before only one label remains, so for a.b.c.d the candidates tried are
            // a.b.c.d, b.c.d and c.d.
            if (dot < 0 || candidate.indexOf('.', dot + 1) < 0) return false
            candidate = candidate.substring(dot + 1)
        }
        return true
    }
}
