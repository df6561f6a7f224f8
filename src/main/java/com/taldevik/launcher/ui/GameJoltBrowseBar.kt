/*
 * Builds the Game Jolt browse screen's filter bar and its "load more" footer in Compose, both
 * driven by the shared GameJoltBrowseState. Each menu item or chip builds a new query from the
 * current one with copy, changing a single field, and hands it to GameJoltBrowseState.choose.
 * Paging goes through GameJoltBrowseState.more. The footer picks what to show from that state's
 * loading, failed and ended flags. The private label functions turn query values into display
 * strings, and any unknown value falls into each function's else branch.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.taldevik.launcher.R
import com.taldevik.launcher.stores.gamejolt.GameJoltBrowse
import com.taldevik.launcher.stores.gamejolt.GameJoltBrowseState
import com.taldevik.launcher.stores.gamejolt.GameJoltQuery

/**
 * Barra de navegación de Game Jolt: dropdowns de filtro (sección, precio,
 * plataforma, navegador, madurez, estado, partners) y una fila de chips con
 * los tags ACTIVOS.
 *
 * Cada dropdown entrega el foco al primer ítem de su menú.
 */
@Composable
fun GameJoltBrowseBar(showMature: Boolean) {
    // The context is captured during composition because choose and more are called from click
    // lambdas and effects, where LocalContext cannot be read.
    val ctx = LocalContext.current
    // Every callback below copies this query snapshot, so each change keeps all the other filters
    // exactly as they were.
    val query = GameJoltBrowseState.query
    // Local flag that decides whether the add-tag dialog is shown. remember keeps it across
    // recompositions of this bar.
    var picking by remember { mutableStateOf(false) }

    // Primera carga si el estado de navegación viene vacío.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once when the bar enters composition, not on each
        // recomposition. It requests a page only when nothing is loaded yet.
        if (GameJoltBrowseState.items.isEmpty()) GameJoltBrowseState.more(ctx)
    }

    // The Column holds two rows: the filter dropdowns first and the active-tag chips second.
    Column(
        Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Fila de dropdowns de filtro.
        ChipRow {
            // Sección.
            BrowseDropdown(text = sectionLabel(query.section)) { firstFocus, close ->
                GameJoltBrowse.sections.forEachIndexed { i, s ->
                    MenuItem(
                        label = sectionLabel(s),
                        selected = query.section == s,
                        focusRequester = if (i == 0) firstFocus else null,
                    ) {
                        // Section is single-choice, so the pick replaces query.section outright.
                        GameJoltBrowseState.choose(ctx, query.copy(section = s))
                        // Only the single-choice menus (section and price) call close. The
                        // multi-select menus below ignore it so the user can toggle several
                        // entries.
                        close()
                    }
                }
            }
            // Precio.
            BrowseDropdown(text = priceLabel(query.price)) { firstFocus, close ->
                GameJoltBrowse.prices.forEachIndexed { i, s ->
                    MenuItem(
                        label = priceLabel(s),
                        selected = query.price == s,
                        focusRequester = if (i == 0) firstFocus else null,
                    ) {
                        // Price is single-choice like section, so the chosen value replaces
                        // query.price.
                        GameJoltBrowseState.choose(ctx, query.copy(price = s))
                        close()
                    }
                }
            }
            // Plataformas (multi-selección).
            val anyPlatform = stringResource(R.string.stores_itch_platform_any)
            // The summary filters the canonical systems list instead of query.os, so labels follow
            // that list's order rather than the order of selection. For example, picking linux
            // then windows lists Windows first.
            BrowseDropdown(
                text = browseSummary(
                    GameJoltBrowse.systems.filter { it in query.os }.map { systemLabel(it) },
                    anyPlatform,
                ),
            ) { firstFocus, _ ->
                MenuItem(
                    label = anyPlatform,
                    selected = query.os.isEmpty(),
                    focusRequester = firstFocus,
                ) {
                    // The "any" entry clears the set instead of toggling. It takes firstFocus
                    // because it is always the first item.
                    GameJoltBrowseState.choose(ctx, query.copy(os = emptySet()))
                }
                // The system items get no focusRequester because the "any" entry above already
                // holds firstFocus.
                GameJoltBrowse.systems.forEach { s ->
                    MenuItem(
                        label = systemLabel(s),
                        selected = s in query.os,
                    ) {
                        // toggle adds or removes one value. For example, os {windows} toggled with
                        // linux becomes {windows, linux}, and toggling windows then leaves
                        // {linux}.
                        GameJoltBrowseState.choose(ctx, query.copy(os = query.os.toggle(s)))
                    }
                }
            }
            // Navegador web donde jugar (multi-selección).
            BrowseDropdown(
                text = browseSummary(
                    GameJoltBrowse.browsers.filter { it in query.browser }.map { browserLabel(it) },
                    stringResource(R.string.stores_gamejolt_filter_browser),
                ),
            ) { firstFocus, _ ->
                GameJoltBrowse.browsers.forEachIndexed { i, s ->
                    MenuItem(
                        label = browserLabel(s),
                        selected = s in query.browser,
                        focusRequester = if (i == 0) firstFocus else null,
                    ) {
                        // Browser is multi-select, so toggle adds or removes just this browser
                        // from query.browser.
                        GameJoltBrowseState.choose(ctx, query.copy(browser = query.browser.toggle(s)))
                    }
                }
            }
            // Madurez: "adult" solo se ofrece si showMature está activo.
            val maturities = GameJoltBrowse.maturities.filter { showMature || it != "adult" }
            // When showMature is false, "adult" is left out of both the menu and the summary. A
            // value already in query.maturity that is not in this list is not shown in the
            // summary.
            BrowseDropdown(
                text = browseSummary(
                    maturities.filter { it in query.maturity }.map { maturityLabel(it) },
                    stringResource(R.string.stores_gamejolt_filter_maturity),
                ),
            ) { firstFocus, _ ->
                maturities.forEachIndexed { i, s ->
                    MenuItem(
                        label = maturityLabel(s),
                        selected = s in query.maturity,
                        focusRequester = if (i == 0) firstFocus else null,
                    ) {
                        // Maturity is multi-select and is toggled the same way as os and browser.
                        GameJoltBrowseState.choose(ctx, query.copy(maturity = query.maturity.toggle(s)))
                    }
                }
            }
            // Estado: completo o early access.
            BrowseDropdown(
                text = browseSummary(
                    GameJoltBrowse.statuses.filter { it in query.status }.map { statusLabel(it) },
                    stringResource(R.string.stores_gamejolt_filter_status),
                ),
            ) { firstFocus, _ ->
                GameJoltBrowse.statuses.forEachIndexed { i, s ->
                    MenuItem(
                        label = statusLabel(s),
                        selected = s in query.status,
                        focusRequester = if (i == 0) firstFocus else null,
                    ) {
                        GameJoltBrowseState.choose(ctx, query.copy(status = query.status.toggle(s)))
                    }
                }
            }
            // "Partners": alterna el filtro de partners.
            val partners = stringResource(R.string.stores_gamejolt_partners)
            // The button text switches between the partners label when the filter is on and the
            // generic filter label when it is off.
            BrowseDropdown(
                text = if (query.partners) partners
                else stringResource(R.string.stores_gamejolt_filter_partners),
            ) { firstFocus, _ ->
                MenuItem(
                    label = partners,
                    selected = query.partners,
                    focusRequester = firstFocus,
                ) {
                    // A single item that flips the boolean, so choosing it again turns the filter
                    // back off.
                    GameJoltBrowseState.choose(ctx, query.copy(partners = !query.partners))
                }
            }
        }

        // Fila de tags activos: ✕ quita. El chip de agregar abre un diálogo
        // para sumar uno nuevo.
        ChipRow {
            // One chip per active tag, in the order they are stored in query.tags.
            query.tags.forEach { tag ->
                BrowseChip(label = "$tag  ✕", selected = true) {
                    // Removes the tapped tag. Tags are kept distinct when added, so this removes
                    // the only copy.
                    GameJoltBrowseState.choose(ctx, query.copy(tags = query.tags - tag))
                }
            }
            // The add chip only opens the dialog. Tags are added in onSave below.
            BrowseChip(label = stringResource(R.string.stores_itch_tag_add), selected = false) {
                picking = true
            }
        }
    }

    // The dialog is composed outside the Column and shown only while picking is true. onDismiss
    // resets the flag.
    if (picking) {
        TextEntryDialog(
            title = stringResource(R.string.stores_itch_tag_title),
            initial = "",
            onSave = { raw ->
                val slug = GameJoltBrowse.tagSlug(raw)
                if (slug.isNotEmpty()) {
                    // tagSlug normalizes the raw text, and an empty result is dropped. distinct
                    // keeps the first occurrence, so adding "rpg" to [rpg, horror] leaves [rpg,
                    // horror].
                    GameJoltBrowseState.choose(ctx, query.copy(tags = (query.tags + slug).distinct()))
                }
            },
            onDismiss = { picking = false },
        )
    }
}

/**
 * Botón/indicador "cargar más" de Game Jolt. Pide una página al entrar en
 * composición; muestra progreso mientras carga, un chip de reintento si falló
 * y un chip para seguir cargando si quedan resultados.
 */
@Composable
fun GameJoltLoadMore() {
    // The context is captured here so the retry and load-more click lambdas can pass it to more.
    val ctx = LocalContext.current
    // total is read during composition and only gates the load-more branch below.
    val total = GameJoltBrowseState.items.size

    // A page is requested each time this footer enters composition. This is independent of the
    // bar's first-load check.
    LaunchedEffect(Unit) {
        GameJoltBrowseState.more(ctx)
    }

    when {
        // Branch order matters: loading wins over failed, and failed wins over load-more. If none
        // match, nothing is drawn.
        GameJoltBrowseState.loading -> {
            LinearProgressIndicator(
                Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 12.dp),
            )
        }
        // The retry chip calls more with retry = true, unlike the plain request in the load-more
        // chip.
        GameJoltBrowseState.failed -> {
            Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                BrowseChip(
                    label = stringResource(R.string.stores_dl_retry),
                    selected = false,
                    onClick = { GameJoltBrowseState.more(ctx, retry = true) },
                )
            }
        }
        // total > 0 keeps the manual button off an empty result list, and ended hides it once
        // there are no more results.
        !GameJoltBrowseState.ended && total > 0 -> {
            // Botón manual para pedir la siguiente página.
            Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                BrowseChip(
                    label = stringResource(R.string.stores_itch_load_more),
                    selected = false,
                    onClick = { GameJoltBrowseState.more(ctx) },
                )
            }
        }
    }
}

// ── Etiquetas localizadas ───────────────────────────────────────────────────

@Composable
private fun sectionLabel(section: String): String = stringResource(when (section) {
    "new" -> R.string.stores_gamejolt_section_new
    "hot" -> R.string.stores_gamejolt_section_hot
    "best" -> R.string.stores_gamejolt_section_best
    else -> R.string.stores_gamejolt_section_featured
})

/**
 * Any price string not listed here, including an empty one, shows the "any" label.
 */
@Composable
private fun priceLabel(price: String): String = stringResource(when (price) {
    "free" -> R.string.stores_itch_price_free
    "sale" -> R.string.stores_itch_price_sale
    "paid" -> R.string.stores_itch_price_paid
    "5-less" -> R.string.stores_itch_price_under_5
    "15-less" -> R.string.stores_itch_price_under_15
    "30-less" -> R.string.stores_gamejolt_price_under_30
    else -> R.string.stores_itch_price_any
})

/**
 * Any system outside windows, linux and mac shows the "other" label.
 */
@Composable
private fun systemLabel(system: String): String = stringResource(when (system) {
    "windows" -> R.string.stores_itch_platform_windows
    "linux" -> R.string.stores_itch_platform_linux
    "mac" -> R.string.stores_itch_platform_macos
    else -> R.string.stores_gamejolt_os_other
})

// Marcas propias — no se traducen.
@Composable
private fun browserLabel(browser: String): String = when (browser) {
    "html" -> "HTML"
    "flash" -> "Flash"
    else -> "Unity"
}

/**
 * Anything that is not everyone or teen shows the adult label.
 */
@Composable
private fun maturityLabel(maturity: String): String = stringResource(when (maturity) {
    "everyone" -> R.string.stores_gamejolt_maturity_everyone
    "teen" -> R.string.stores_gamejolt_maturity_teen
    else -> R.string.stores_gamejolt_maturity_adult
})

/**
 * Only "complete" maps to its own label. Every other status shows early access.
 */
@Composable
private fun statusLabel(status: String): String = stringResource(when (status) {
    "complete" -> R.string.stores_gamejolt_status_complete
    else -> R.string.stores_gamejolt_status_early
})

/**
 * Returns a new set with the value removed if present, or added if absent. The receiver is not
 * modified.
 */
private fun Set<String>.toggle(value: String): Set<String> =
    if (value in this) this - value else this + value
