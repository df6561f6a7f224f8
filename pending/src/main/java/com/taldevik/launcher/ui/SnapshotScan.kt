package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.runtime.UserApps
import com.taldevik.launcher.runtime.WowAddons

/** A present() worth painting from. When the Curse app and its link are both there, their marks
 *  are used; otherwise the installed addons of [into] are listed, keyed by lowercased name. */
internal fun scanPresent(
    curse: UserApps.App?, link: CurseLink?, context: Context,
    into: WowAddons.Target, within: Pair<Int, Int>?,
): Present? = if (curse != null && link != null)
    /**
     * Both the app and the link are needed; with either missing, the local listing is used. In it,
     * names differing only by case collapse into one entry.
     */
    Present(link.marks(context, into, within))
else
    Present(null, WowAddons.details(into).associateBy { it.name.lowercase() })
