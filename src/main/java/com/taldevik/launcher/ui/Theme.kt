/*
 * Builds the launcher's Compose theme. It picks a palette from an explicit theme id or the one
 * saved in SessionPrefs, drives a cycling hue for "inner_gamer" and for "custom" with RGB on,
 * optionally frosts the palette, and installs it with a scaled density and configuration.
 * TaldeVikTheme resolves the palette and TaldeVikThemePalette provides the composition locals and
 * MaterialTheme. SolidSurfaces lets a subtree switch back to the unfrosted palette. The animated
 * hue is written back to Themes, so a restarted cycle continues from the last colour.
 */
package com.taldevik.launcher.ui

import android.content.res.Configuration
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.Density
import com.taldevik.launcher.session.SessionPrefs
import kotlin.ranges.coerceAtLeast

/**
 * The "graphite" palette is the fallback for any composable read outside a TaldeVikTheme provider.
 */
val LocalPalette: ProvidableCompositionLocal<Palette> = staticCompositionLocalOf { Themes.byId("graphite") }

/** [LocalPalette] and [LocalFrost] under the names the activity uses. */
@get:JvmName("localPaletteAlias")
val localPalette: ProvidableCompositionLocal<Palette> get() = LocalPalette
val localFrost: ProvidableCompositionLocal<Color?> get() = LocalFrost

/**
 * Non-null only under a frosted theme, where it holds the palette before frosting.
 */
val LocalSolidPalette: ProvidableCompositionLocal<Palette?> = staticCompositionLocalOf { null }

@Composable
fun TaldeVikTheme(
    themeId: String? = null,
    scale: Int = 100,
    choice: FrostChoice? = null,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on the context, so Themes.loadGradient runs again only when the context changes, not
    // on every recomposition.
    remember(context) { Themes.loadGradient(context) }
    val appliedTheme = themeId ?: SessionPrefs.theme(context)
    // The hue animation is composed only for these two cases. Switching to any other theme removes
    // it from composition and stops the cycle.
    val animatedHue = when {
        appliedTheme == "inner_gamer" -> AnimatedThemeHue(Themes.rgbSpeed, "innerGamer")
        appliedTheme == "custom" && Themes.customRgbEnabled ->
            AnimatedThemeHue(Themes.rgbSpeed, "customThemeRgb")
        else -> null
    }
    // "custom" without RGB falls through to the stored palette for that id, like every other
    // theme.
    val p =
        if (appliedTheme == "inner_gamer") Themes.innerGamer(animatedHue ?: Themes.rgbHue)
        else if (appliedTheme == "custom") if (Themes.customRgbEnabled) Themes.customRgb(animatedHue ?: Themes.rgbHue) else Themes.byId(appliedTheme)
        else Themes.byId(appliedTheme)
    TaldeVikThemePalette(p, scale, choice, content)
}

/**
 * Dark text goes on bright signals and white on dim ones. Luminance 0.5 gives the dark colour, and
 * 0.1 gives white.
 */
val Palette.onSignal: Color
    get() = if (signal.luminance() > 0.18f) Color(0xFF03111F) else Color.White

/**
 * Cycles the hue linearly from the stored hue through one full turn, over
 * Themes.rgbCycleMillis(speed), raised to at least 1 ms. key(speed) drops and rebuilds the
 * transition when the speed changes, so it restarts from Themes.rgbHue.
 */
@Composable
private fun AnimatedThemeHue(speed: Int, label: String): Float = key(speed) {
    val start = remember { Themes.rgbHue }
    val cycle = rememberInfiniteTransition(label = label)
    val rawHue by cycle.animateFloat(
        initialValue = start,
        targetValue = start + 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(Themes.rgbCycleMillis(speed).coerceAtLeast(1), easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "hue",
    )
    // Hue snapped to 3-degree steps.
    val hue by remember { derivedStateOf { ((rawHue % 360f) / 3f).toInt() * 3f } }
    // For example, rawHue 365.7 wraps to 5.7 and snaps to 3. derivedStateOf only notifies readers
    // when the snapped value changes, and SideEffect stores it in Themes after each committed
    // composition.
    SideEffect { Themes.moveRgbHue(hue) }
    hue
}

@Composable
private fun TaldeVikThemePalette(
    palette: Palette,
    scale: Int,
    choice: FrostChoice?,
    content: @Composable () -> Unit,
) {
    // A null choice leaves the palette unfrosted, and LocalFrost and LocalSolidPalette are then
    // provided as null.
    val frost = choice?.let { frostLook(palette, it) }
    val p = if (frost == null) palette else palette.frosted(frost)
    val sourceDensity = LocalDensity.current
    val sourceConfiguration = LocalConfiguration.current
    // At scale 125 a system density of 2.0 becomes 2.5, so every dp draws 25% larger. The
    // configuration is shrunk to match.
    val density = remember(sourceDensity, scale) { scaledAppDensity(sourceDensity, scale) }
    val configuration = remember(scale, sourceConfiguration) { scaledAppConfiguration(sourceConfiguration, scale) }

    CompositionLocalProvider(
        LocalPalette provides p,
        LocalSolidPalette provides frost?.let { palette },
        LocalFrost provides frost?.veil,
        LocalDensity provides density,
        LocalConfiguration provides configuration,
    ) {
        // ContentDirected covers Material's named styles, and ProvideTextStyle covers text that
        // uses the ambient style. In both, direction follows each string's content.
        MaterialTheme(colorScheme = p.scheme(), typography = ContentDirected) {
            FocusGlideHost {
                ProvideTextStyle(TextStyle(textDirection = TextDirection.Content), content)
            }
        }
    }
}

/**
 * Maps the palette onto a dark Material scheme. onSurface reuses onBackground and secondary reuses
 * onSurfaceVariant.
 */
private fun Palette.scheme(): ColorScheme = darkColorScheme(
    primary = primary,
    onPrimary = onPrimary,
    secondary = onSurfaceVariant,
    background = background,
    onBackground = onBackground,
    surface = surface,
    onSurface = onBackground,
    surfaceVariant = surfaceVariant,
    onSurfaceVariant = onSurfaceVariant,
    error = error,
)

@Composable
fun SolidSurfaces(content: @Composable () -> Unit) {
    // Without frost, the content renders unchanged. Inside, both frost locals are cleared, so a
    // nested SolidSurfaces renders its content as is.
    val solid = LocalSolidPalette.current ?: return content()
    CompositionLocalProvider(
        LocalPalette provides solid,
        LocalSolidPalette provides null,
        LocalFrost provides null,
    ) {
        MaterialTheme(colorScheme = solid.scheme(), typography = MaterialTheme.typography, content = content)
    }
}

@Composable
private fun InnerGamerHue(speed: Int) {
    // A speed change restarts the colour cycle from the current hue.
    key(speed) {
        InnerGamerCycle(speed)
    }
}

/**
 * Same cycle as AnimatedThemeHue, but it returns nothing and snaps the hue without derivedStateOf.
 */
@Composable
private fun InnerGamerCycle(speed: Int) {
    val start = remember { Themes.rgbHue }
    val cycle = rememberInfiniteTransition(label = "innerGamer")
    val rawHue by cycle.animateFloat(
        initialValue = start,
        targetValue = start + 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = Themes.rgbCycleMillis(speed).coerceAtLeast(1),
                easing = LinearEasing,
            ),
            repeatMode = RepeatMode.Restart,
        ),
        label = "hue",
    )
    val hue = (rawHue % 360f / 3f).toInt() * 3f
    SideEffect { Themes.moveRgbHue(hue) }
}

/**
 * Every default Material 3 style is copied with TextDirection.Content, so mixed-direction text is
 * laid out by its own characters rather than the layout direction.
 */
private val ContentDirected = Typography().let { base ->
    fun TextStyle.byContent() = copy(textDirection = TextDirection.Content)
    Typography(
        displayLarge = base.displayLarge.byContent(),
        displayMedium = base.displayMedium.byContent(),
        displaySmall = base.displaySmall.byContent(),
        headlineLarge = base.headlineLarge.byContent(),
        headlineMedium = base.headlineMedium.byContent(),
        headlineSmall = base.headlineSmall.byContent(),
        titleLarge = base.titleLarge.byContent(),
        titleMedium = base.titleMedium.byContent(),
        titleSmall = base.titleSmall.byContent(),
        bodyLarge = base.bodyLarge.byContent(),
        bodyMedium = base.bodyMedium.byContent(),
        bodySmall = base.bodySmall.byContent(),
        labelLarge = base.labelLarge.byContent(),
        labelMedium = base.labelMedium.byContent(),
        labelSmall = base.labelSmall.byContent(),
    )
}

/** The density of the app at [scale] percent of the system one (fonts keep their own scale). */
private fun scaledAppDensity(source: Density, scale: Int): Density =
    if (scale == 100) source else Density(source.density * scale / 100f, source.fontScale)

/**
 * The configuration the app sees at [scale] percent: the screen measures fewer (or more) dp, so
 * layouts that read it agree with the scaled density.
 */
private fun scaledAppConfiguration(source: Configuration, scale: Int): Configuration {
    // At 100 percent the system configuration is returned as is, without a copy.
    if (scale == 100) return source
    return Configuration(source).apply {
        // The dp sizes shrink as density grows, with integer truncation. A width of 411 dp at
        // scale 125 gives 41100 / 125 = 328, and densityDpi 420 becomes 525.
        screenWidthDp = source.screenWidthDp * 100 / scale
        screenHeightDp = source.screenHeightDp * 100 / scale
        smallestScreenWidthDp = source.smallestScreenWidthDp * 100 / scale
        densityDpi = source.densityDpi * scale / 100
    }
}
