/*
 * Builds the launcher's bottom page, which shows live game telemetry and device stats. Several
 * LaunchedEffect loops each poll one source on their own period and write Compose state: the
 * capture ports, the frame-pace feed, device metrics, the War Thunder rows, the Elite status file
 * and the telemetry output scan. The page then redraws from that state. Tick counters are bumped
 * after each sample and read during composition, and those reads schedule the redraws that pick up
 * fresh history snapshots. With no game telemetry the full Stats HUD fills one screen height;
 * otherwise a compact strip heads the dashboards, with the send card and warning lines below.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.content.res.Resources
import android.system.Os
import android.system.OsConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.core.CpuCores
import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.SteamGameArt
import com.taldevik.launcher.hud.TaldeVikHudConfig
import com.taldevik.launcher.hud.FrameStats
import com.taldevik.launcher.hud.GameFrameFeed
import com.taldevik.launcher.hud.HudMetrics
import com.taldevik.launcher.hud.KeyValueSet
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.GameStatusFiles
import com.taldevik.launcher.session.GameTelemetry
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.SpeedUnit
import com.taldevik.launcher.session.StatsDash
import com.taldevik.launcher.session.StatsHud
import com.taldevik.launcher.session.StatsStrip
import com.taldevik.launcher.session.Telemetry
import com.taldevik.launcher.session.TelemetryOutput
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Bottom page: game telemetry dashboards, optionally topped by the Stats HUD
// (no telemetry) or the Stats strip.
@Composable
fun BottomTelemetryPage(
    fps: () -> Float,
    runningGame: () -> String? = { null } // appid of the running game, or null
) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    // The states themselves are handed to the send card, which writes them back.
    val outputsState = remember { mutableStateOf(emptyList<TelemetryOutput.Game>()) }
    // The delegate reads and writes the same state object that is passed whole to the send card,
    // so writes from either side show up in both.
    var outputs by outputsState
    val menuGamesState = remember { mutableStateOf(emptyList<TelemetryOutput.MenuGame>()) }
    var menuGames by menuGamesState
    // the appid of the game currently running in the session
    val runningState = remember { mutableStateOf<String?>(null) }
    var running by runningState
    // The running game's library name, shown as the HUD title
    var gameName by remember { mutableStateOf<String?>(null) }
    // arch of the active Steam client, or null outside steam
    val steamArch = remember {
        // Remembered without keys, so the mode and arch are read once when the page first
        // composes; a later switch of session mode does not change them.
        if (SessionState.mode == "steam") SessionPrefs.activeSteamClientArch(context) else null
    }
    val outputFailedState = remember { mutableStateOf<String?>(null) }
    var outputFailed by outputFailedState
    // Counter used as the key of the output-scan effect below: bumping it cancels that loop and
    // starts a new one, which rescans at once instead of waiting out the 3 s delay.
    val rescanState = remember { mutableIntStateOf(0) }
    var rescan by rescanState
    // Seeded from the saved preference once; only the send card writes it afterwards.
    val autoState = remember { mutableStateOf(SessionPrefs.telemetryAuto(context)) }
    var auto by autoState
    // Latest packet with its receipt time; written by the capture coroutines.
    val latest = remember { AtomicReference<Pair<Long, Telemetry>?>(null) }
    var race by remember { mutableStateOf<Telemetry?>(null) }
    // FPS sampled at draw rate
    var fpsNow by remember { mutableStateOf<Float?>(null) }
    var device by remember { mutableStateOf<HudMetrics.Snapshot?>(null) }
    var thunder by remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    var elite by remember { mutableStateOf<GameStatusFiles.Elite?>(null) }
    var busyPorts by remember { mutableStateOf(emptySet<Int>()) }
    // One PortTraffic per capture port. It is passed to listen and later read for its packet
    // count, readable flag and length, to report ports that receive packets that cannot be parsed.
    val traffic = remember {
        GameTelemetry.PORTS.associateWith { PortTraffic() }
    }
    var unknown by remember { mutableStateOf(emptyList<UnknownTraffic>()) }
    var strip by remember {
        mutableStateOf(StatsStrip.from(SessionPrefs.statsStrip(context)))
    }
    var dash by remember {
        mutableStateOf(StatsDash.from(SessionPrefs.statsDash(context)))
    }
    val speedUnit = SpeedUnit.from(SessionPrefs.statsSpeedUnit(context))
    // Re-read on every recomposition. The unit is resolved from the device's system locale
    // country, not from the app's own configuration.
    val unit = speedUnit.resolve(Resources.getSystem().configuration.locales[0].country)
    // Rolling histories for the telemetry performance charts and
    // the live race-dash traces
    val fpsHist = remember { History(PERF_N) }
    val cpuHist = remember { History(PERF_N) }
    val gpuHist = remember { History(PERF_N) }
    val powerHist = remember { History(PERF_N) }
    val throttle = remember { History(150) }
    val brake = remember { History(150) }
    val speedTrace = remember { History(150) }
    var plotTick by remember { mutableIntStateOf(0) }
    var traceTick by remember { mutableIntStateOf(0) }
    var clock by remember { mutableStateOf("") }
    // Frame-pace feed of the running game
    val gpuFeed = remember { GameFrameFeed.forRoot(LinuxRuntime.rootDir(context)) }
    // Release the feed when it leaves the composition.
    DisposableEffect(gpuFeed) {
        onDispose { gpuFeed.close() }
    }
    // The feed's FPS while it is live, else the given fps.
    val primaryFps: () -> Float = { if (gpuFeed.live) gpuFeed.stats.fps else fps() }
    // Stats HUD mode, cycled by tapping it.
    var hud by remember { mutableStateOf(StatsHud.from(SessionPrefs.statsHud(context))) }
    var hudOn by remember { mutableStateOf(SessionPrefs.bottomHud(context)) }
    var hudTick by remember { mutableIntStateOf(0) }
    // Fan speed in RPM
    var fan by remember { mutableStateOf<Long?>(null) }
    var gpuName by remember { mutableStateOf("") }
    // Proton label of the running game
    var proton by remember { mutableStateOf<String?>(null) }
    // Seconds the game process has been running
    var playedSec by remember { mutableStateOf<Long?>(null) }
    // Library cover of the running game; null when none is found.
    var cover by remember { mutableStateOf<File?>(null) }
    // CPU cores grouped into runs that share one max clock
    var cores by remember { mutableStateOf(emptyList<CoreGroup>()) }
    // Empty until the metrics effect loads it; until then every temperature takes the plain colour
    // and redC returns 0.
    var thresholds by remember {
        mutableStateOf(emptyMap<HudMetrics.TempSensor, HudMetrics.Thresholds>())
    }
    val tempDisplay = remember {
        // Built once from the saved HUD config; its fahrenheit flag and colour rules are shared by
        // the HUD, the strip and the threshold load.
        HudMetrics.TempDisplay.from(
            KeyValueSet(TaldeVikHudConfig.encode(TaldeVikHudConfig.load(context)))
        )
    }
    // Parsed once from the saved game CPU list and passed to the HUD along with the core groups.
    val gameCores = remember { CpuCores.parse(SessionPrefs.gameCpus(context)) }

    // Starts one child coroutine per capture port, then runs the draw loop. Each child calls
    // listen on IO. A false result adds the port to busyPorts, which shows the busy-port warning
    // at the bottom of the page.
    LaunchedEffect(Unit) {
        GameTelemetry.PORTS.forEach { port ->
            launch {
                val bound = withContext(Dispatchers.IO) {
                    GameTelemetry.listen(port, traffic.getValue(port)) { packet ->
                        latest.set(System.currentTimeMillis() to packet)
                    }
                }
                if (!bound) busyPorts = busyPorts + port
            }
        }
        while (isActive) {
            // With no packet yet, the receipt time 0 makes the age enormous, so the check below
            // yields null.
            val (at, pkt) = latest.get() ?: (0L to null)
            // Packets older than 3 s count as stale.
            val anyPacket = if (System.currentTimeMillis() - at < TELEMETRY_STALE_MS) pkt else null
            // Assigned every tick, so race becomes null as soon as packets go stale and noData can
            // turn true again.
            race = anyPacket
            // Accumulate the live race-dash trace histories (no-op when no
            // packets arrive).
            anyPacket?.let {
                throttle.add(it.throttle ?: 0f)
                brake.add(it.brake ?: 0f)
                speedTrace.add(it.speedKmh ?: 0f)
                traceTick++
            }
            fpsNow = primaryFps()
            // Lists only ports that have received packets but none readable, in the traffic map's
            // iteration order.
            unknown = traffic
                .filter { it.value.packets > 0 && !it.value.readable }
                .map { UnknownTraffic(it.key, it.value.packets, it.value.length) }
            delay(DRAW_MS)
        }
    }
    // Poll the frame feed; a new frame window redraws the HUD.
    LaunchedEffect(gpuFeed) {
        while (isActive) {
            if (gpuFeed.poll(System.nanoTime())) hudTick++
            delay(FRAME_MS)
        }
    }
    // HUD samplers: device metrics, chart histories, clock and the running game's details
    LaunchedEffect(Unit) {
        cores = withContext(Dispatchers.IO) { coreGroups() }
        thresholds = withContext(Dispatchers.IO) { HudMetrics.thresholds(tempDisplay) }
        gpuName = withContext(Dispatchers.IO) { HudMetrics.gpuName() }
        while (isActive) {
            // Re-read each tick so turning the bottom HUD on or off elsewhere takes effect within
            // half a second.
            hudOn = SessionPrefs.bottomHud(context)
            val snapshot = withContext(Dispatchers.IO) { HudMetrics.sample(context) }
            device = snapshot
            fan = withContext(Dispatchers.IO) { HudMetrics.fanRpm()?.toLong() }
            val appId = running
            proton = appId?.let { withContext(Dispatchers.IO) { SessionPrefs.protonLabel(context, it) } }
            val pid = gpuFeed.pid
            // Play time needs both a running appid and a live pid from the feed; otherwise it is
            // null and the HUD gets no played text.
            playedSec = if (appId != null && pid > 0) {
                withContext(Dispatchers.IO) { processSeconds(pid) }
            } else null
            // Missing metrics are stored as 0 so every history gains exactly one sample per tick
            // and the charts stay aligned in time.
            fpsHist.add(primaryFps())
            cpuHist.add(snapshot.cpuPercent?.toFloat() ?: 0f)
            gpuHist.add(snapshot.gpuPercent?.toFloat() ?: 0f)
            powerHist.add(snapshot.watts ?: 0f)
            plotTick++
            clock = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date())
            delay(METRICS_MS)
        }
    }
    LaunchedEffect(Unit) {
        // War Thunder rows refresh every 500 ms; back off to 3 s while
        // nothing answers.
        while (isActive) {
            // A null result means nothing answered: the list is cleared and the next try waits
            // THUNDER_RETRY_MS instead of THUNDER_MS.
            val rows = withContext(Dispatchers.IO) { warThunderRows() }
            thunder = rows.orEmpty()
            delay(if (rows == null) THUNDER_RETRY_MS else THUNDER_MS)
        }
    }
    // The status file is searched for at most every 10 s until found; once
    // found it is read every second while it was written within the last minute.
    LaunchedEffect(Unit) {
        // Local to the coroutine. Once a file is found it is kept, and searches run only while
        // found is null.
        var found: File? = null
        var searchedAt = 0L
        while (isActive) {
            val now = System.currentTimeMillis()
            if (found == null && now - searchedAt > ELITE_SEARCH_MS) {
                found = withContext(Dispatchers.IO) { eliteStatusFileOrNull(context) }
                searchedAt = now
            }
            val file = found
            // Example: a file last written 45 s ago is parsed; at 61 s elite becomes null and the
            // ship dash disappears. A file that no longer exists reports lastModified 0, so it
            // also counts as stale.
            elite = if (file != null && now - file.lastModified() < 60_000) {
                withContext(Dispatchers.IO) { eliteFromFile(file) }
            } else null
            delay(ELITE_MS)
        }
    }
    LaunchedEffect(Unit) {
        // Loaded once; the send card can replace the list through menuGamesState.
        menuGames = withContext(Dispatchers.IO) { TelemetryOutput.menuGames(context) }
    }
    // Name and cover of the running game
    LaunchedEffect(running) {
        val appId = running?.toLongOrNull()
        gameName = appId?.let {
            withContext(Dispatchers.IO) { guidesPanelOverviewName(context, it) }
        }
        cover = appId?.let {
            withContext(Dispatchers.IO) { gameCover(context, it.toInt()) }
        }
    }

    LaunchedEffect(rescan) {
        while (isActive) {
            // Every 3 s this refreshes the output list and the running appid. The appid change is
            // what restarts the name and cover effect above.
            outputs = withContext(Dispatchers.IO) { TelemetryOutput.games(context) }
            running = runningGame()
            delay(OUTPUT_SCAN_MS)
        }
    }

    // The HUD title: the running game's name, else the Steam client that was started.
    val gameHeading = if (running != null) gameName
        else steamArch?.let { stringResource(steamClientLabel(it)) }
    // True only when race telemetry, War Thunder rows and Elite status are all absent; this
    // decides between the full HUD and the strip.
    val noData = race == null && thunder.isEmpty() && elite == null
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Captured from the constraints because children of a vertical scroll get unbounded
        // height; this gives the HUD exactly one viewport of height.
        val heroHeight = maxHeight
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (hudOn) {
                // Without any telemetry the Stats HUD fills the page;
                // otherwise the compact Stats strip sits above the dashboards.
                if (noData) {
                    // Reading both counters here subscribes this branch to them, so it recomposes
                    // on each new frame window or metric sample and rebuilds the HUD data.
                    @Suppress("UNUSED_EXPRESSION") hudTick
                    @Suppress("UNUSED_EXPRESSION") plotTick
                    val now = System.nanoTime()
                    val live = gpuFeed.live
                    val stats = gpuFeed.stats
                    // Filled by stats.graph with frame times in ms. The returned frame count is
                    // passed on as graphEnd, so a feed that is not live gives 0 and an all-zero
                    // graph.
                    val ftMs = FloatArray(200)
                    val frames = if (live) stats.graph(ftMs) else 0L
                    // Rounds millihertz to the nearest hertz: 59,940 gives (59,940 + 499) / 1000 =
                    // 60 and 143,999 gives 144. A rate of 0 leaves the " @ Hz" suffix off.
                    val hz = (gpuFeed.refreshMilliHz + 499) / 1000
                    val hudData = HudData(
                        fps = fpsNow,
                        avgFps = if (live) stats.averageFps() else null,
                        lows = if (live) stats.lows(now) else FrameStats.Lows.EMPTY,
                        graph = ftMs,
                        slowPerMinute = if (live) stats.slowFrames(now, MINUTE_NS) else null,
                        engine = if (live && !gpuFeed.steamFocused) gpuFeed.engine else "",
                        resolution = if (gpuFeed.outputWidth > 0 && gpuFeed.outputHeight > 0) "${gpuFeed.outputWidth}x${gpuFeed.outputHeight}" + (if (hz > 0) " @ ${hz}Hz" else "") else "",
                        refreshHz = hz,
                        proton = proton,
                        device = device,
                        gpuName = gpuName,
                        fanRpm = fan,
                        title = gameHeading,
                        cover = cover,
                        played = playedSec?.let { playedText(it) },
                        clock = clock,
                        fpsHistory = fpsHist.snapshot(),
                        cpuHistory = cpuHist.snapshot(),
                        gpuHistory = gpuHist.snapshot(),
                        coreGroups = cores,
                        gameCores = gameCores,
                        fahrenheit = tempDisplay.fahrenheit,
                        tempColor = { s, c -> hudDataFormat(thresholds, tempDisplay, s, c) },
                        // The red mark sits at the sensor's hot limit; 0 (no limits read yet) hides it.
                        redC = { s -> thresholds[s]?.hot?.toInt() ?: 0 },
                        historySeconds = maxOf(
                            fpsHist.spanSeconds(), cpuHist.spanSeconds(),
                            gpuHist.spanSeconds()
                        ),
                        graphEnd = frames,
                    )
                    // Tapping moves to the next HUD mode and saves its id, so the mode survives
                    // leaving the page.
                    StatsHudView(hud, hudData, Modifier.fillMaxWidth().height(heroHeight)) {
                        hud = hud.next()
                        SessionPrefs.setStatsHud(context, hud.id)
                    }
                } else {
                    // Same subscription as in the HUD branch, so the strip redraws on new frames
                    // and new metric samples.
                    @Suppress("UNUSED_EXPRESSION") hudTick
                    @Suppress("UNUSED_EXPRESSION") plotTick
                    val live = gpuFeed.live
                    val ftMs = FloatArray(200)
                    // Here the frame count that graph returns is ignored; only the filled buffer
                    // is passed on.
                    if (live) gpuFeed.stats.graph(ftMs)
                    val stripData = StripData(
                        fps = fpsNow,
                        device = device,
                        fpsHistory = fpsHist.snapshot(),
                        cpuHistory = cpuHist.snapshot(),
                        gpuHistory = gpuHist.snapshot(),
                        wattsHistory = powerHist.snapshot(),
                        clock = clock,
                        game = gameHeading,
                        engine = if (live && !gpuFeed.steamFocused) gpuFeed.engine else "",
                        lows = if (live) gpuFeed.stats.lows(System.nanoTime()) else null,
                        graph = ftMs,
                        metrics = SessionPrefs.bottomStripMetrics(context),
                        fahrenheit = tempDisplay.fahrenheit,
                        tempColor = { m, c -> stripDataFormat(thresholds, tempDisplay, m, c) },
                    )
                    // Cycles the strip mode and saves its id.
                    val onClick: () -> Unit = {
                        strip = strip.next()
                        SessionPrefs.setStatsStrip(context, strip.id)
                    }
                    StatsStripView(strip, stripData, onClick)
                }
            }

            val dashed = race
            if (dashed != null) {
                // The saved dash is resolved against the packet's flavor, and taps cycle on from
                // that resolved dash rather than from the stored one.
                val effective = dash.resolve(dashed.flavor)
                // Subscribes the dash to trace updates; traceTick moves only when a fresh packet
                // adds samples.
                @Suppress("UNUSED_EXPRESSION") traceTick
                val dashSeries = TraceData(throttle.snapshot(), brake.snapshot(), speedTrace.snapshot())
                RaceDashView(effective, dashed, dashSeries, unit) {
                    // Tapping cycles on from the resolved dash.
                    dash = StatsDash.tapped(effective)
                    SessionPrefs.setStatsDash(context, dash.id)
                }
            }

            // War Thunder: the flight dash when the rows allow it, else a
            // plain card with the raw rows.
            if (thunder.isNotEmpty()) {
                if (FlightLabels.drawable(thunder)) {
                    FlightDash(thunder)
                } else {
                    TelemetryCard(stringResource(R.string.bottom_telemetry_war_thunder)) {
                        ValueGrid(thunder)
                    }
                }
            }

            // The ship dashboard when pips or fuel are known; otherwise a plain card.
            val shipStatus = elite
            if (shipStatus != null) {
                if (shipStatus.pips != null || shipStatus.fuelMain != null) {
                    ShipDash(shipStatus)
                } else {
                    TelemetryCard(stringResource(R.string.bottom_telemetry_elite)) {
                        EliteTelemetryGrid(shipStatus)
                    }
                }
            }

            // The send card appears only when there is something to send to or pick from. It gets
            // the state objects themselves so it can change outputs, auto mode, the running appid,
            // rescans and failure text.
            if (outputs.isNotEmpty() || menuGames.isNotEmpty()) {
                TelemetryCard(stringResource(R.string.bottom_telemetry_send_title)) {
                    BottomTelemetryContent(
                        scope = scope,
                        context = context,
                        colors = colors,
                        outputs = outputsState,
                        auto = autoState,
                        running = runningState,
                        rescan = rescanState,
                        outputFailed = outputFailedState,
                        menuGames = menuGamesState
                    )
                }
            }

            // One error-coloured line per unreadable port, giving port, packet count and length.
            unknown.forEach { current ->
                Text(
                    text = stringResource(
                        R.string.bottom_telemetry_unknown_format,
                        current.port,
                        current.packets,
                        current.length
                    ),
                    color = colors.error,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 4.dp)
                )
            }
            // Sorted so the list of busy ports reads the same across redraws.
            if (busyPorts.isNotEmpty()) {
                // another app or session still holds one of the capture ports
                Text(
                    text = stringResource(
                        R.string.bottom_telemetry_port_busy,
                        busyPorts.sorted().joinToString()
                    ),
                    color = colors.error,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 4.dp)
                )
            }
        }
    }
}

/**
 * All intervals below are milliseconds except MINUTE_NS, which is nanoseconds to match
 * System.nanoTime in the slow-frame window.
 */
private const val TELEMETRY_STALE_MS = 3000L
private const val THUNDER_MS = 500L
private const val THUNDER_RETRY_MS = 3000L
private const val ELITE_MS = 1000L
private const val ELITE_SEARCH_MS = 10000L
// ~15 Hz repaint of the live values
private const val DRAW_MS = 66L
/**
 * About 30 polls per second of the frame feed.
 */
private const val FRAME_MS = 33L
private const val METRICS_MS = 500L
/**
 * One minute in nanoseconds: slowFrames counts slow frames over the last minute measured back from
 * now.
 */
private const val MINUTE_NS = 60_000_000_000L
private const val OUTPUT_SCAN_MS = 3000L
/**
 * Sample count of each perf chart history; with METRICS_MS that is about 30 s.
 */
private const val PERF_N = 60
/**
 * ARGB colour int used both as the fallback passed to tempColor and as the colour when a sensor
 * has no thresholds.
 */
private const val TEMP_PLAIN = -854535

/** A sensor reading's colour under its limits: warm and hot tints, else the plain HUD white. */
private fun hudDataFormat(
    thresholds: Map<HudMetrics.TempSensor, HudMetrics.Thresholds>,
    display: HudMetrics.TempDisplay,
    sensor: HudMetrics.TempSensor,
    tempC: Int,
): androidx.compose.ui.graphics.Color =
    thresholds[sensor]?.let { androidx.compose.ui.graphics.Color(HudMetrics.tempColor(tempC.toFloat(), it, display, TEMP_PLAIN)) }
        ?: androidx.compose.ui.graphics.Color(TEMP_PLAIN)

/** The strip's colour for a sensor reading; the same limits as the full HUD. */
private fun stripDataFormat(
    thresholds: Map<HudMetrics.TempSensor, HudMetrics.Thresholds>,
    display: HudMetrics.TempDisplay,
    sensor: HudMetrics.TempSensor,
    tempC: Int,
): androidx.compose.ui.graphics.Color? = hudDataFormat(thresholds, display, sensor, tempC)

// Seconds since the process started: system uptime minus its start time in
// clock ticks. /proc/<pid>/stat is split after the last ')' so a command name
// with spaces or parens can't shift fields; index 19 there is field 22, starttime.
private fun processSeconds(pid: Int): Long? = runCatching {
    // Any missing file, short field list or parse error becomes null through runCatching, and
    // negative results are dropped. Example: uptime 1000.5 s, start 50,000 ticks at 100 ticks/s
    // gives 1000.5 - 500 = 500.5, truncated to 500.
    val startTicks = File("/proc/$pid/stat").readText()
        .substringAfterLast(')').trim().split(' ')[19].toLong()
    (File("/proc/uptime").readText().substringBefore(' ').toDouble() -
        startTicks.toDouble() / Os.sysconf(OsConstants._SC_CLK_TCK)).toLong()
}.getOrNull()?.takeIf { it >= 0L }

/**
 * Hours appear only from one hour up: 3725 gives "1:02:05" and 125 gives "2:05". Minutes are not
 * padded in the short form.
 */
private fun playedText(seconds: Long): String =
    if (seconds >= 3600L) {
        "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
    } else {
        "%d:%02d".format(seconds / 60, seconds % 60)
    }

// The chosen cover art, else the cached library capsule.
private fun gameCover(context: Context, appId: Int): File? =
    SteamGameArt.chosenFile(context, appId, AddedGameArt.Slot.COVER)
        ?: Library.steamCacheImage(
            File(SessionPrefs.activeSteamRoot(context), "appcache/librarycache"),
            appId,
            listOf("library_capsule.jpg", "library_600x900.jpg")
        )

/**
 * Merges only neighbouring cores in CpuCores.all order. Clocks 1.8, 1.8, 2.4, 2.4, 1.8 give three
 * groups, since the last core does not touch the first run. No cores gives an empty list.
 */
private fun coreGroups(): List<CoreGroup> {
    val groups = mutableListOf<CoreGroup>()
    CpuCores.all.forEach { core ->
        val ghz = CpuCores.maxGhz(core)
        val last = groups.lastOrNull()
        if (last != null && last.maxGhz == ghz) {
            groups[groups.lastIndex] = CoreGroup(last.cores + core, ghz)
        } else groups += CoreGroup(listOf(core), ghz)
    }
    return groups
}

// HTTP GET with tight timeouts.
internal fun httpGet(url: String): String {
    // Connect fails after 300 ms and each read after 500 ms. Timeouts and connection failures
    // throw to the caller, and so does an error status, because HttpURLConnection's inputStream
    // throws for those. The connection is disconnected in every case.
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 300
    connection.readTimeout = 500
    return try {
        connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        connection.disconnect()
    }
}

/**
 * Only the exact string "x86_64" picks the x86 label; any other arch gets the ARM label.
 */
fun steamClientLabel(arch: String): Int =
    if (arch == "x86_64") R.string.stats_steam_client_x86 else R.string.stats_steam_client_arm

/**
 * The whole row carries the toggle, with Switch role for accessibility. The Switch itself has a
 * null onCheckedChange, so a tap anywhere, the switch included, reaches the row's single handler.
 * Disabled but checked switches use the palette primary at 45% alpha, so they still read as on.
 */
@Composable
internal fun SwitchRow(
    title: String,
    subtitle: String?,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = (onCheckedChange)
            )
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = 12.dp)
        ) {
            Text(
                text = title,
                color = colors.onBackground,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (subtitle != null) Text(
                text = subtitle,
                color = colors.onSurfaceVariant,
                fontSize = 12.sp
            )
        }
        val palette = LocalPalette.current
        Switch(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                disabledCheckedThumbColor = colors.background,
                disabledCheckedTrackColor = palette.primary.copy(alpha = 0.45f),
                disabledCheckedBorderColor = palette.primary.copy(alpha = 0.45f)
            )
        )
    }
}

@Composable
private fun TelemetryCard(title: String, content: @Composable () -> Unit) {
    // Rounded 14 dp panel on the palette surface: the title in the signal colour, then the content
    // stacked 8 dp apart.
    val palette = LocalPalette.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(palette.surface)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = title,
            color = palette.signal,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
        content()
    }
}

/**
 * Lays rows out two per line in equal-weight cells. The label ellipsizes and the value is kept to
 * one line. With an odd count the last line holds one pair plus an empty weighted Box, so 5 rows
 * make 3 lines and the last cell stays half width.
 */
@Composable
internal fun ValueGrid(rows: List<Pair<String, String>>) {
    val colors = MaterialTheme.colorScheme
    rows.chunked(2).forEach { pair ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            pair.forEach { (label, value) ->
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = label,
                        color = colors.onSurfaceVariant,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    Text(
                        text = value,
                        color = colors.onBackground,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                }
            }
            if (pair.size == 1) Box(Modifier.weight(1f))
        }
    }
}

/**
 * Rounds to whole milliseconds before splitting, so 83.4567 s gives 83,457 ms, formatted as
 * "1:23.457". Minutes grow past 59 rather than rolling into hours.
 */
fun lapTime(s: Float): String {
    val total = kotlin.math.round(s * 1000.0).toLong()
    return "%d:%02d.%03d".format(total / 60_000, total / 1000 % 60, total % 1000)
}
