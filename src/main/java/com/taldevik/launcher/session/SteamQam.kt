/*
 * Generates JavaScript that is evaluated inside Steam's UI through the guest agent and hooks
 * Steam's menu, composition and view objects, so that while a time-limited lease is held the quick
 * access view is moved past the popup window's right edge and, with Split on, the main menu view
 * is parked beside it. The lease lives in Steam's globalThis as an owner number, an expiry and the
 * aspect and Split settings, so every evaluation from any caller sees the same state and callers
 * settle who holds it by owner number. A caller takes an owner from newOwner, calls hold with it
 * more often than every LEASE_MS to keep the menu parked, and calls release with the same owner to
 * end the lease and stop its relay. Separately, target starts a relay helper in the guest, fetches
 * the DevTools page list through it with a raw HTTP GET, and returns the relay port with the quick
 * access and main menu page paths.
 */
package com.taldevik.launcher.session

import android.content.Context
import android.util.Log
import com.taldevik.launcher.agent.AgentGuest
import java.io.File
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parks Steam's Quick Access Menu outside the visible part of the Steam window while a lease is held, and in Split
 * its main menu next to it. The menu is driven over the DevTools of the side menu pages, reached through a relay
 * started in the guest.
 *
 * Steam's stores are reached through `SteamUIStore.WindowStore.SteamUIWindows[0]` (`.MenuStore`,
 * `.m_CompositionStateStore`), and the views' `SetBounds`, `SetVisible` and `SetFocus` are wrapped so that the quick
 * access view, and the main menu view while Split is on, are moved past the window's right edge.
 */
internal object SteamQam {
    /**
     * Log tag for the failure logged by target.
     */
    private const val TAG = "SteamQam"

    /** Steam's side menu value for the quick access menu. */
    const val QUICK_ACCESS = 2

    /** Steam's side menu value for the main menu. */
    const val MAIN_MENU = 1

    /** The CSS size the main menu is parked at while Split is on. */
    const val MAIN_CSS_WIDTH = 240
    /**
     * Height of the parked main menu, and of the quick access menu while Split is on. The script's
     * mainSize and qamSplitSize write 240 and 480 as literals, so these constants and the script
     * agree only while both are changed together. In Split the quick access width is max(round(480
     * × aspect) − 240, 320): an aspect of 1.6 gives 768 − 240 = 528, while an aspect of 1 gives
     * 240, which is raised to 320.
     */
    const val SPLIT_CSS_HEIGHT = 480

    /** Keeps the parked main menu in place and filling its view. */
    private const val MAIN_PARKED_CSS = ".BasicUI > .Panel { transform: none !important; width: 100% !important; height: 100% !important; margin: 0 !important; } .BasicUI > .Panel > :has(> .Focusable) { flex: 1 1 0 !important; height: auto !important; max-height: 80px; } .BasicUI > .Panel > :has(> .Focusable) > .Panel { height: 100% !important; }"

    /** Timeout of one evaluation in Steam. */
    private const val EVAL_MS = 6000L

    /** How long an unrenewed lease holds. */
    internal const val LEASE_MS = 5000

    /**
     * Takes or renews the lease for [owner] unless a newer owner holds it, or ends it if [owner] still holds it.
     */
    internal fun leaseScript(on: Boolean, owner: Long, aspect: Float = 0f, split: Boolean = false): String = if (on) {
        "if (!(g.__ddQamUntil > Date.now()) || !(g.__ddQamOwner > $owner)) { " +
            "g.__ddQamOwner = $owner; g.__ddQamUntil = Date.now() + $LEASE_MS;" +
            (if (aspect > 0f) " g.__ddQamAspect = $aspect;" else "") +
            " g.__ddQamSplit = $split; }"
    } else {
        // Only the owner that holds the lease may end it.
        "if (g.__ddQamOwner === $owner) g.__ddQamUntil = 0;"
    }

    /**
     * Installs the hooks in Steam, applies the lease and keeps the menu parked while it is held. Returns the open side
     * menu and whether the menu is on the top screen, as a JSON array.
     */
    internal fun script(on: Boolean, aspect: Float = 0f, owner: Long = 0L, split: Boolean = false): String = """(() => {
        const g = globalThis, QAM = $QUICK_ACCESS, MAIN = $MAIN_MENU;
        const W = SteamUIStore.WindowStore.SteamUIWindows[0];
        const m = W.MenuStore, c = W.m_CompositionStateStore;
        const nav = W.m_FocusNavContext;
        const popup = g_PopupManager.GetExistingPopup("SP BPM_uid0");
        const held = () => g.__ddQamUntil > Date.now();
        const split = () => held() && g.__ddQamSplit === true;
        // Steam's views carry no names: the main menu's is the one Steam focuses while the main menu is open. Until Steam
        // has shown it, the main menu is opened once with its view parked like the quick access menu's.
        const probing = () => g.__ddMainProbe > Date.now();
        const ours = () => held() && !g.__ddQamTop && (m.m_eOpenSideMenu === QAM || (probing() && m.m_eOpenSideMenu === MAIN));
        const width = (h) => g.__ddQamAspect > 0 ? Math.round(h * g.__ddQamAspect) : 0;
        const parkX = () => popup.m_popup.innerWidth + 64;
        const mainSize = () => [240, 480];
        const qamSplitSize = () => [Math.max(Math.round(480 * (g.__ddQamAspect > 0 ? g.__ddQamAspect : 1)) - 240, 320), 480];
        const size = (w, h) => split() ? qamSplitSize() : [width(h) || w, h];
        const mainView = () => views().find(v => v.__ddMain);
        // Only the quick access view is parked: the one Steam focuses while quick access is open. Before Steam has
        // focused it, any view but the main menu's and the header's web page (Store and other pages) may be it.
        const headerView = () => W.m_HeaderStore?.m_currentBrowserAndBackstack?.m_browserView;
        const isQam = (v) => !v.__ddMain && v !== headerView() &&
            (!!v.__ddQamView || !views().some(o => o.__ddQamView) || (probing() && m.m_eOpenSideMenu === MAIN));
        const mainParked = () => split() && (m.m_eOpenSideMenu !== MAIN || probing());
        const mainDoc = () => {
            for (const s of SteamUIStore.m_GamepadNavigationManager?.m_rgGamepadInputSources || []) {
                try { const d = s.m_targetWindow?.document; if (d?.title?.startsWith("MainMenu")) return d; } catch (e) {}
            }
            return null;
        };
        // Steam slides the main menu out whenever it is not the open side menu; parked, it stays in place and fills its view.
        const mainStyle = (on) => {
            const d = mainDoc();
            let s = d?.getElementById("dd-main-split");
            if (!on) { s?.remove(); return; }
            if (!d?.head) return;
            if (!s) { s = d.createElement("style"); s.id = "dd-main-split"; d.head.appendChild(s); }
            if (s.textContent !== "$MAIN_PARKED_CSS") s.textContent = "$MAIN_PARKED_CSS";
        };
        if (!c.__ddQam) {
            c.__ddQam = c.ComputeOverallMinimumRequestedComposition;
            m.__ddQam = m.OnMenuDeactivated;
            m.OnMenuDeactivated = function (d) { if (d === QAM && held() && !g.__ddQamTop) return; return m.__ddQam.call(this, d); };
        }
        if (c.__ddQamV !== 2) {
            c.__ddQamV = 2;
            // Only the menu's own overlay request is lowered: a dialog over the game still needs Steam to take input.
            c.ComputeOverallMinimumRequestedComposition = function (...a) {
                const v = c.__ddQam.apply(this, a);
                if (v !== 2 || !ours()) return v;
                m.IsSideMenuVisible = () => false;
                m.IsSideMenuInteractable = () => false;
                let without;
                try { without = c.__ddQam.apply(this, a); } finally { delete m.IsSideMenuVisible; delete m.IsSideMenuInteractable; }
                return without >= 2 ? v : 1;
            };
        }
        // Steam frosts its Store page while a side menu is open; a parked menu is not over it.
        const inst = m.m_Instance;
        if (inst?.SetStoreBrowserGlass && !inst.__ddQamGlass) {
            inst.__ddQamGlass = inst.SetStoreBrowserGlass;
            inst.SetStoreBrowserGlass = function (e) { return inst.__ddQamGlass.call(this, ours() ? 0 : e); };
        }
        const glass = () => {
            const on = !ours() && m.m_eOpenSideMenu !== 0;
            if (g.__ddQamGlassOn === on) return;
            g.__ddQamGlassOn = on;
            inst?.SetStoreBrowserGlass?.(m.m_eOpenSideMenu);
        };
        const views = () => popup?.m_rgChildBrowserViews || [];
        const backdrop = (hide) => {
            const doc = popup?.m_popup?.document;
            if (!doc) return;
            for (const e of doc.querySelectorAll("div")) {
                if (e.dataset.ddQam) { if (!hide) { e.style.removeProperty("visibility"); delete e.dataset.ddQam; } continue; }
                if (!hide) continue;
                const s = getComputedStyle(e), r = e.getBoundingClientRect(), v = doc.defaultView;
                if (s.backdropFilter && s.backdropFilter !== "none" && r.width >= v.innerWidth - 2 && r.height >= v.innerHeight - 2) {
                    e.dataset.ddQam = "1";
                    e.style.setProperty("visibility", "hidden", "important");
                }
            }
        };
        const keep = () => {
            for (const v of views()) {
                if (!v.__ddQam) v.__ddQam = v.SetBounds;
                if (v.__ddQamW === 4) continue;
                v.__ddQamW = 4;
                v.__ddQamVis = v.__ddQamVis || v.SetVisible;
                v.__ddQamFocus = v.__ddQamFocus || v.SetFocus;
                v.SetBounds = function (x, y, w, h, ...r) {
                    if (v.__ddMain && mainParked()) {
                        if (w > 0) v.__ddMainAsked = [x, y, w, h];
                        [w, h] = mainSize();
                        v.__ddMainOn = true; v.__ddMainW = w; v.__ddMainH = h;
                        return v.__ddQam.call(this, parkX(), 0, w, h, ...r);
                    }
                    if (v.__ddMain && w > 0) mainStyle(false);
                    v.__ddAsked = [x, y, w, h];
                    if (w > 0 && ours() && isQam(v)) { x = parkX(); [w, h] = size(w, h); }
                    v.__ddAt = x;
                    v.__ddW = w;
                    v.__ddH = h;
                    return v.__ddQam.call(this, x, y, w, h, ...r);
                };
                v.SetVisible = function (on, ...r) {
                    return v.__ddQamVis.call(this, on || (!!v.__ddMain && mainParked()), ...r);
                };
                v.SetFocus = function (on, ...r) {
                    if (on && m.m_eOpenSideMenu === MAIN && v !== headerView()) {
                        for (const o of views()) if (o !== v) delete o.__ddMain;
                        v.__ddMain = true;
                        delete v.__ddQamView;
                    }
                    if (on && m.m_eOpenSideMenu === QAM && !v.__ddMain && v !== headerView()) {
                        for (const o of views()) if (o !== v) delete o.__ddQamView;
                        v.__ddQamView = true;
                    }
                    return v.__ddQamFocus.call(this, on, ...r);
                };
            }
            if (g.__ddMainProbe && !probing()) { g.__ddMainProbe = 0; g.__ddMainProbed = true; }
            if (probing() && mainView()) { g.__ddMainProbe = 0; g.__ddMainProbed = true; }
            const mv = mainView();
            if (mv && !probing()) {
                if (mainParked()) {
                    const [w, h] = mainSize();
                    if (!mv.__ddMainOn || mv.__ddMainW !== w || mv.__ddMainH !== h) {
                        mv.__ddQam.call(mv, parkX(), 0, w, h);
                        mv.__ddQamVis.call(mv, true);
                        mv.__ddMainOn = true; mv.__ddMainW = w; mv.__ddMainH = h;
                    }
                } else if (mv.__ddMainOn) {
                    mv.__ddMainOn = false;
                    if (m.m_eOpenSideMenu !== MAIN) { mv.__ddQamVis.call(mv, false); mv.__ddQam.call(mv, 0, 0, 0, 0); }
                    else if (mv.__ddMainAsked) mv.__ddQam.call(mv, ...mv.__ddMainAsked);
                }
            }
            mainStyle(!!mv && mainParked() && !probing());
            glass();
            if (!held()) {
                const parked = !g.__ddQamTop;
                g.__ddQamTop = false;
                g.__ddQamPress = undefined;
                if (!g.__ddQamOn) return;
                g.__ddQamOn = false;
                backdrop(false);
                if (parked && m.m_eOpenSideMenu === QAM) m.CloseSideMenus();
                c.EnsureCorrectComposition?.();
                return;
            }
            // Steam sends the pad to an open side menu, so a dialog over the game would get no input: step aside until it closes.
            const dialog = nav?.m_rgGamepadNavigationTrees?.some(t => t.m_ID?.startsWith("ModalDialogOverlay") && t.m_Root?.m_element?.isConnected);
            if (dialog && !g.__ddQamTop) {
                g.__ddQamPress = W.m_flLastQuickAccessPressMS || 0;
                if (m.m_eOpenSideMenu === QAM) m.CloseSideMenus();
                if (g.__ddQamOn) { g.__ddQamOn = false; backdrop(false); c.EnsureCorrectComposition?.(); }
                return;
            }
            // The Quick Access button shows the menu on the top screen as usual; closing it there parks it again.
            const press = W.m_flLastQuickAccessPressMS || 0;
            if (g.__ddQamPress === undefined) g.__ddQamPress = press;
            if (press !== g.__ddQamPress) {
                g.__ddQamPress = press;
                g.__ddQamTop = !g.__ddQamTop;
                if (!g.__ddQamTop) { if (m.m_eOpenSideMenu === QAM) m.CloseSideMenus(); return; }
                backdrop(false);
                if (m.m_eOpenSideMenu !== QAM) m.OpenQuickAccessMenu(g.__ddQamTab ?? undefined);
                for (const v of views()) if (v.__ddAsked?.[2] > 0) { v.__ddAt = v.__ddAsked[0]; v.__ddW = v.__ddAsked[2]; v.__ddQam.call(v, ...v.__ddAsked); }
                c.EnsureCorrectComposition?.();
                return;
            }
            if (g.__ddQamTop) {
                if (m.m_eOpenSideMenu === QAM) {
                    if (m.m_eQuickAccessTab != null) g.__ddQamTab = m.m_eQuickAccessTab;
                    return;
                }
                g.__ddQamTop = false;
            }
            // Each Split activation gets a fresh probe budget, and a spent one refills after a backoff, so a Steam that was
            // still loading does not leave the main menu undiscovered for good.
            if (split() !== !!g.__ddQamSplitOn) { g.__ddQamSplitOn = split(); if (split()) g.__ddMainProbes = 0; }
            if (split() && !mv) {
                if (probing()) return;
                if ((g.__ddMainProbes || 0) >= 3 && Date.now() - (g.__ddMainProbeLast || 0) > 30000) g.__ddMainProbes = 0;
                if ((g.__ddMainProbes || 0) < 3 && m.m_eOpenSideMenu !== MAIN) {
                    g.__ddMainProbes = (g.__ddMainProbes || 0) + 1;
                    g.__ddMainProbeLast = Date.now();
                    g.__ddMainProbe = Date.now() + 1500;
                    m.OpenMainMenu();
                    c.EnsureCorrectComposition?.();
                    return;
                }
            }
            if (g.__ddMainProbed) {
                g.__ddMainProbed = false;
                if (m.m_eOpenSideMenu === MAIN) m.OpenQuickAccessMenu(g.__ddQamTab ?? undefined);
            }
            const decky = !!g.DeckyPluginLoader?.tabsHook?.qamBrowserViewPatch;
            // Decky hooks the menu after Steam starts; the menu has to unmount for its tab to appear, so reopen on the next tick.
            if (m.m_eOpenSideMenu === QAM && decky && !g.__ddQamDecky) { g.__ddQamDecky = true; m.CloseSideMenus(); return; }
            if (m.m_eOpenSideMenu === 0) {
                m.OpenQuickAccessMenu(g.__ddQamTab ?? undefined);
                g.__ddQamDecky = decky;
                c.EnsureCorrectComposition?.();
            }
            if (m.m_eOpenSideMenu !== QAM) return;
            if (m.m_eQuickAccessTab != null) g.__ddQamTab = m.m_eQuickAccessTab;
            if (!g.__ddQamOn) { g.__ddQamOn = true; c.EnsureCorrectComposition?.(); }
            for (const v of views()) {
                if (v.__ddMain) continue;
                if (!isQam(v)) {
                    // A view parked before the quick access view was known goes back where Steam asked for it.
                    const a = v.__ddAsked;
                    if (a?.[2] > 0 && v.__ddAt >= popup.m_popup.innerWidth) { v.__ddQam.call(v, ...a); v.__ddAt = a[0]; v.__ddW = a[2]; v.__ddH = a[3]; }
                    continue;
                }
                if (!v.__ddAsked) {
                    const b = v.GetBounds?.();
                    if (b && b.width > 0) { v.__ddAsked = [b.x, b.y, b.width, b.height]; v.__ddAt = b.x; v.__ddW = b.width; v.__ddH = b.height; }
                }
                const a = v.__ddAsked;
                const [w, h] = a?.[2] > 0 ? size(a[2], a[3]) : [0, 0];
                if (a?.[2] > 0 && (v.__ddAt < popup.m_popup.innerWidth || v.__ddW !== w || v.__ddH !== h)) v.SetBounds(...a);
            }
            const main = nav?.m_rgGamepadNavigationTrees?.find(t => t.m_ID === "GamepadUI_Full_Root");
            if (main && /^(QuickAccess|MainMenu)/.test(nav.m_LastActiveNavTree?.m_ID ?? "")) nav.SetActiveNavTree(main);
            backdrop(true);
        };
        ${leaseScript(on, owner, aspect, split)}
        keep();
        if (held() && !g.__ddQamTimer) {
            g.__ddQamTimer = setInterval(() => {
                keep();
                if (!held() && !g.__ddQamOn) { clearInterval(g.__ddQamTimer); g.__ddQamTimer = 0; }
            }, 250);
        }
        return JSON.stringify([m.m_eOpenSideMenu, g.__ddQamTop ? 1 : 0]);
    })()"""

    /** An owner newer than any before it; parallel callers get different ones. */
    private val owners = AtomicLong(0L)

    /**
     * Each owner is at least one more than the last one handed out, and never below the wall
     * clock. With a last value of 1000, a clock at 999 yields 1001 and a clock at 5000 yields
     * 5000. Seeding from the clock lets a fresh process outrank an owner an earlier run left in
     * Steam, as long as the clock has moved past that owner. updateAndGet retries under
     * contention, so two threads never get the same number.
     */
    fun newOwner(): Long = owners.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) }

    /**
     * Takes or renews the lease for [owner] and parks the menu. `aspect` is the menu's width as a fraction of its
     * height; `owner` must be newer than any owner a stale caller may still hold.
     */
    fun hold(context: Context, aspect: Float, owner: Long, split: Boolean = false): Hold? {
        // Each evaluation installs the hooks that are still missing, applies the lease, runs keep
        // once, and starts a 250 ms interval if the lease is held and none is running. That
        // interval stops itself once the lease has lapsed and the menu is no longer parked. Under
        // the lease rule, if owner 100 holds until now + 5000, a hold with owner 90 changes
        // nothing, while a hold with owner 110 or 100 takes or renews it. A failed, non-ok or null
        // evaluation makes hold return null.
        val raw = eval(context, script(on = true, aspect = aspect, owner = owner, split = split)) ?: return null
        // The script returns a string such as "[2,0]", which eval passes through as text.
        return parseHold(raw)
    }

    /**
     * Parses the script's result: "[2,1]" becomes Hold(2, true), meaning the quick access menu is
     * open and shown on the top screen. Malformed text, a missing element or a non-integer gives
     * null rather than an exception.
     */
    internal fun parseHold(text: String): Hold? = runCatching {
        val a = JSONArray(text)
        Hold(a.getInt(0), a.getInt(1) == 1)
    }.getOrNull()

    /**
     * Ends the lease for owner and stops the relay on relayPort, in that order.
     */
    fun release(context: Context, relayPort: Int, owner: Long) {
        // With on = false the lease script ends the lease only when owner still holds it; keep
        // then runs in the same evaluation and, seeing the lease lapsed, restores the backdrop and
        // closes a parked quick access menu. The result is ignored, so the relay is stopped even
        // if Steam could not be reached.
        eval(context, script(on = false, owner = owner))
        stopRelay(context, relayPort)
    }

    /** Stops the relay on [relayPort], if one was started. */
    fun stopRelay(context: Context, relayPort: Int) {
        // A port of zero or below stands for no relay; the helper's output is ignored.
        if (relayPort > 0) helper(context, "stop", relayPort.toString())
    }

    /**
     * The relay port and the DevTools paths of the quick access page and, when listed, of the main menu page.
     */
    data class Target(val port: Int, val path: String, val mainPath: String? = null)

    /**
     * Starts the relay helper and reads the pages it forwards, or null when there is no quick access page.
     */
    fun target(context: Context): Target? = runCatching {
        /**
         * The agent directory's cdp-port file holds Steam's DevTools port as text. A missing file
         * or a non-number throws, which the outer runCatching logs before returning null.
         */
        val port = File(AgentGuest.dir(context), "cdp-port").readText().trim().toInt()
        /**
         * runCatching is inline, so this return leaves target itself: relay output that parseRelay
         * rejects yields null with nothing logged and no stop sent.
         */
        val (relay, id) = parseRelay(helper(context, "start", port.toString())) ?: return null
        /**
         * Wrapped separately so that the relay can be stopped whether the lookup throws or finds
         * no quick access page.
         */
        val found = runCatching {
            // The relay serves Steam's DevTools under its own id prefix, so the page list is
            // fetched at /<id>/json.
            parseTarget(relay, get(relay, "/$id/json"))?.let {
                // Page paths are prefixed with the same id so that callers reach them through the
                // relay: /devtools/page/X becomes /<id>/devtools/page/X.
                it.copy(path = "/$id${it.path}", mainPath = it.mainPath?.let { p -> "/$id$p" })
            }
        }
        // A relay that yields no page is stopped again.
        if (found.getOrNull() == null) helper(context, "stop", relay.toString())
        /**
         * Rethrows a lookup failure to the outer runCatching, which logs it; a plain null result
         * is returned without a log entry.
         */
        found.getOrThrow()
    }.onFailure { Log.e(TAG, "no quick access target: $it") }.getOrNull()

    /**
     * The relay's port and id from its output, or null unless both are there and the id is hex.
     */
    internal fun parseRelay(stdout: String?): Pair<Int, String>? {
        // Splits on single spaces, so "40123 0123456789abcdef" gives the port 40123 and that id.
        // Any parts after the second are ignored, and null stdout gives null.
        val parts = stdout?.trim()?.split(' ') ?: return null
        val port = parts.getOrNull(0)?.toIntOrNull() ?: return null
        val id = parts.getOrNull(1) ?: return null
        // Only lowercase hex of 16 to 64 characters passes; an uppercase or shorter id rejects the
        // whole output.
        if (!id.matches(Regex("[0-9a-f]{16,64}"))) return null
        return port to id
    }

    /**
     * Runs the relay helper in the guest with args appended to its name. The 5.0 timeout travels
     * in the request itself, while the other arguments are passed to AgentGuest.call as they
     * stand.
     */
    private fun helper(context: Context, vararg args: String): String? = runCatching {
        val end = AgentGuest.call(
            context,
            JSONObject().put("kind", "exec").put("argv", JSONArray(listOf("taldevik-qam-relay") + args)).put("timeout", 5.0),
            8_000L,
            true,
        )
        // A missing exitCode reads as −1, so only a reported exit of 0 counts as success.
        if (end.optInt("exitCode", -1) != 0) return null
        // Accepts stdout either as an object with a text field or as a plain string. org.json's
        // optString yields "" when stdout is absent, and parseRelay then rejects it.
        end.optJSONObject("stdout")?.optString("text") ?: end.optString("stdout")
    }.getOrNull()

    /** One GET on its own connection to the local port. */
    private fun get(port: Int, path: String): String = Socket().use { socket ->
        socket.connect(InetSocketAddress("127.0.0.1", port), 2_000)
        // Each read may block for at most 3 s; a timeout throws, and target treats that as a
        // failed lookup.
        socket.soTimeout = 3_000
        socket.getOutputStream().run {
            // Connection: close makes the server end the stream after the body, which httpBody
            // relies on when no Content-Length is sent.
            write(
                ("GET $path HTTP/1.1\r\nHost: 127.0.0.1:$port\r\nAccept: */*\r\nConnection: close\r\n\r\n")
                    .toByteArray(),
            )
            flush()
        }
        // Socket.use closes the connection once the body has been read or a read has thrown.
        httpBody(socket.getInputStream())
    }

    /**
     * The body of an HTTP/1.1 200 response, read up to its Content-Length or, without one, to the end of the stream.
     * The header block is limited to 16 KiB.
     */
    internal fun httpBody(input: InputStream): String {
        val head = StringBuilder()
        // Reads byte by byte so that nothing past the blank line ending the headers is consumed,
        // leaving the body in the stream.
        while (!head.endsWith("\r\n\r\n")) {
            val next = input.read()
            // Fails if the stream ends before the headers are complete or the header block reaches
            // 16384 characters, quoting up to 80 characters of what arrived.
            check(next >= 0 && head.length < 16 * 1024) { "devtools answered ${head.take(80)}" }
            // Each byte becomes one char, which is enough for the ASCII status line and header
            // names that are checked.
            head.append(next.toChar())
        }
        // Any status other than 200, including a redirect or an error page, throws here.
        check(head.startsWith("HTTP/1.1 200")) { "devtools answered ${head.take(80)}" }
        // Matches the header case-insensitively at the start of any header line; the first match
        // wins.
        val length = Regex("""(?im)^content-length:\s*(\d+)""").find(head)?.groupValues?.get(1)?.toInt()
        val bytes = if (length == null) {
            // Without a length, the body is whatever arrives until the server closes the
            // connection.
            input.readBytes()
        } else {
            ByteArray(length).also { body ->
                var read = 0
                // A single read can return fewer bytes than asked, so the loop continues until
                // length bytes have been read.
                while (read < length) {
                    val n = input.read(body, read, length - read)
                    // A stream that ends early throws instead of returning a truncated body.
                    check(n > 0) { "devtools closed after $read of $length bytes" }
                    read += n
                }
            }
        }
        // Decoded as UTF-8 only after every byte is in, so a multi-byte character split across
        // reads is not broken.
        return bytes.toString(Charsets.UTF_8)
    }

    /**
     * The quick access page's path and, when listed, the main menu's, or null when there is no quick access page.
     */
    internal fun parseTarget(port: Int, devtoolsList: String): Target? {
        // Malformed JSON throws, and target turns that into a logged null.
        val pages = JSONArray(devtoolsList)
        // Without a quick access page there is no Target at all, whereas a missing main menu page
        // only leaves mainPath null.
        val path = parseTargetPage(pages, "QuickAccess") ?: return null
        return Target(port, path, parseTargetPage(pages, "MainMenu"))
    }

    /**
     * Returns the path of the first page whose title starts with title and whose debugger URL has
     * the expected form.
     */
    private fun parseTargetPage(pages: JSONArray, title: String): String? {
        for (i in 0 until pages.length()) {
            val page = pages.optJSONObject(i) ?: continue
            // A prefix match, so "QuickAccess" also matches longer titles that begin with it.
            if (!page.optString("title").startsWith(title)) continue
            val ws = page.optString("webSocketDebuggerUrl")
            Regex("""^ws://[^/]+(/devtools/page/[A-Za-z0-9-]+)$""").find(ws)?.groupValues?.get(1)?.let { return it }
        }
        return null
    }

    /**
     * Any failure, whether a throw from the agent, a non-ok answer or a null value, comes back as
     * null; the return inside runCatching leaves eval directly.
     */
    private fun eval(context: Context, expression: String): String? = runCatching {
        val end = AgentGuest.steamEval(context, expression, EVAL_MS)
        if (!end.optBoolean("ok")) return null
        val value = end.opt("value")
        // JSONObject.NULL stands for a JavaScript null and is mapped to Kotlin null; any other
        // value is turned into text.
        if (value == null || value == JSONObject.NULL) null else value.toString()
    }.getOrNull()

    /**
     * The open side menu, and whether the quick access menu is shown on the top screen.
     */
    data class Hold(val open: Int, val top: Boolean)
}
