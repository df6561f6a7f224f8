package com.taldevik.launcher.ui

import android.content.Context
import android.view.KeyEvent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentChatActivity
import com.taldevik.launcher.agent.AgentHost
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

private const val CHEER_MS = 10_000L
internal const val PREVIEW_MS = 6_000L
/** Idle this long and she curls up asleep. */
private const val SLEEP_AFTER_MS = 5 * 60_000L

/** What the pet should show right now, derived from the agent's state. */
fun petState(now: Long, since: Long): PetState {
    // Work in progress wins over everything, including an unseen result, and a running lab counts
    // as work.
    if (AgentHost.state == AgentHost.State.WORKING || AgentHost.lab?.running == true) {
        return PetState.WORKING
    }
    val lastFinished = AgentHost.entries.lastOrNull { it is AgentHost.Entry.Finished } as? AgentHost.Entry.Finished
    // Only an unseen turn that wasn't stopped gives ERROR, QUESTION or DONE; a stopped turn falls
    // through to idle or sleep.
    if (AgentHost.unseen && lastFinished != null && !lastFinished.stopped) {
        if (lastFinished.error != null) return PetState.ERROR
        // Either kind of turn can end "asking": a plan handed over for the
        // user's say-so, or a follow-up question at the end of a chat reply.
        val reply = (AgentHost.entries.lastOrNull { it is AgentHost.Entry.Said } as? AgentHost.Entry.Said)
            ?.text?.trimEnd().orEmpty()
        // QUESTION has no time limit, unlike DONE, which lasts only CHEER_MS (10 s) after since.
        if (lastFinished.planned || reply.endsWith("?")) return PetState.QUESTION
        if (now - since < CHEER_MS) return PetState.DONE
    }
    // Strictly greater, so exactly 300,000 ms after since she is still IDLE; 300,001 ms gives
    // SLEEP.
    return if (now - since > SLEEP_AFTER_MS) PetState.SLEEP else PetState.IDLE
}

/** The pet's current state, read from [AgentPet]'s clock and [AgentHost]. */
fun petStateNow(): PetState = petState(AgentPet.now, AgentPet.since)

/** The last error, or the first non-empty line of the reply she left while unseen, or null. */
fun petBubbleText(): String? {
    if (!AgentHost.unseen) return null
    // Tied to the state, so a DONE bubble disappears once the cheer window ends, even if
    // PREVIEW_MS hasn't run out.
    if (petStateNow().let {
            it != PetState.DONE && it != PetState.QUESTION && it != PetState.ERROR
        }
    ) return null
    val lastFinished = AgentHost.entries.lastOrNull { it is AgentHost.Entry.Finished } as? AgentHost.Entry.Finished
    // An error wins over any reply text.
    lastFinished?.error?.let { return it }

    val finalReply = AgentHost.entries.lastOrNull { it is AgentHost.Entry.Said }
    // Leading markdown markers are stripped, so "## Done" becomes "Done". This gives null with no
    // Said entry or only blank lines.
    return finalReply.let { it as? AgentHost.Entry.Said }?.text?.lineSequence()
        ?.map { it.trim().trimStart('#', '*', '-', ' ') }
        ?.firstOrNull { it.isNotEmpty() }
}

/** The little character on her round backdrop, with an unread dot when idle or asleep. */
@Composable
fun PetFigure(state: PetState, modifier: Modifier) {
    Box(modifier.testTag("agent-pet"), contentAlignment = Alignment.TopStart) {
        // Dark round backdrop with a faint white rim.
        Box(
            Modifier
                .fillMaxSize()
                .padding(4.dp)
                .clip(CircleShape)
                .background(Color(0xEB0E141B))
                .border(1.dp, Color(0x29FFFFFF), CircleShape),
        )
        DeeDee(state, Modifier.fillMaxSize().padding(6.dp))
        // Unread dot.
        if (AgentHost.unseen && (state == PetState.IDLE || state == PetState.SLEEP)) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .size(14.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF1A9FFF))
                    .border(2.dp, Color(0xFF0E141B), CircleShape),
            )
        }
    }
}

/**
 * The reply bubble beside the pet. At most two lines — it's a glance at what
 * she said, not a second chat — and a tap takes you to the rest of it.
 */
@Composable
fun PetPreview(text: String, modifier: Modifier, onTap: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Text(
        text,
        modifier
            .widthIn(max = 260.dp)
            .clip(shape)
            .background(Color(0xF0171D25))
            .border(1.dp, Color(0x33FFFFFF), shape)
            .pointerInput(Unit) { detectTapGestures { onTap() } }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = Color.White,
        fontSize = 14.sp,
        maxLines = 2,
        softWrap = true,
        overflow = TextOverflow.Ellipsis,
    )
}

/** The pet floating above all app content — draggable, docks right, opens chat. */
@Composable
internal fun PetLayer(host: AgentPetHost) {
    // chatShown is what's in the tree; chatOpen is whether the chat is open.
    // They differ while the chat animates out — PetChat clears chatShown via
    // onClosed. (Own-window opens never raise either.)
    var chatOpen by remember { mutableStateOf(false) }
    var chatShown by remember { mutableStateOf(false) }
    val visible = AgentPet.enabled && !AgentPet.floating && AgentHost.installed &&
        (chatShown || AgentPet.agentOnScreen == 0) && !host.petBlocked
    // The motion and bubble state are created after this return, so hiding the pet drops them and
    // they start fresh when it comes back; chatOpen and chatShown are kept.
    if (!visible) return

    val context = LocalContext.current
    val drag = remember { PetMotion(context) }
    val density = LocalDensity.current
    val petDesc = stringResource(R.string.agent_pet_open)

    fun openChat() {
        // An own-window chat raises neither flag, so this window never reports it as open.
        if (AgentPet.chatInOwnWindow()) {
            AgentChatActivity.open(context)
        } else {
            drag.dock()
            chatShown = true
            chatOpen = true
        }
    }

    fun closeChat() {
        // chatShown stays true until PetChat calls onClosed, so the chat stays in the tree while
        // it animates out.
        chatOpen = false
        drag.undock()
    }

    // The layer fills the screen but handles no touches itself; only the
    // chat, the bubble, the close target and the pet do.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The screen's size is this box; reported every pass so docking
        // never works against a stale size.
        drag.fit(constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat())

        if (chatShown) PetChat(chatOpen, drag, ::closeChat, onClosed = { chatShown = false })

        // Tell AgentPet whether this window's chat is open and how to close
        // it; cleared again when the pet goes away.
        DisposableEffect(host, chatOpen) {
            // Keyed on chatOpen so the closer is re-registered on every open and close.
            AgentPet.chatOpenInWindow(host, if (chatOpen) ::closeChat else null)
            onDispose { AgentPet.chatOpenInWindow(host, null) }
        }

        // The bubble shows the latest unread text for a while.
        var bubble by remember { mutableStateOf<String?>(null) }
        val preview = petBubbleText()
        // Keyed on the text, so a new text restarts the 6 s timer. After a tap clears the bubble,
        // the same text never brings it back.
        LaunchedEffect(preview) {
            bubble = preview
            if (preview != null) {
                delay(PREVIEW_MS)
                bubble = null
            }
        }

        // While she's being dragged, the close target shows at the drag target.
        if (drag.dragging) {
            Box(
                Modifier.offset {
                    // The target is a centre point, so half the size is taken off to get the
                    // top-left corner.
                    IntOffset(
                        (drag.target.first - drag.size / 2).roundToInt(),
                        (drag.target.second - drag.size / 2).roundToInt(),
                    )
                },
                contentAlignment = Alignment.TopStart,
            ) { PetCloseTarget(drag.overTarget) }
        }

        // The bubble waits out drags: over a drag she'd pull it straight off
        // screen. It sits beside her — on her left when she's docked right —
        // using its size once it has been measured.
        val text = bubble
        if (text != null && !drag.dragging) {
            // Remembered inside the branch, so the size is zero again each time the bubble
            // reappears, until onSizeChanged reports it.
            val bubbleSize = remember { mutableStateOf(IntSize.Zero) }
            val gap = with(density) { 10.dp.toPx() }
            Modifier
                .onSizeChanged { bubbleSize.value = it }
                .offset {
                    val top = drag.y + drag.size / 2 - bubbleSize.value.height / 2
                    // For example, with x = 900, a 400 px wide bubble and a 10 dp gap at density 3
                    // (30 px), left is 900 - 30 - 400 = 470.
                    val left = if (drag.right) {
                        drag.x - gap - bubbleSize.value.width
                    } else {
                        drag.x + drag.size + gap
                    }
                    IntOffset(left.roundToInt(), top.roundToInt())
                }
                .let {
                    PetPreview(text, it) {
                        bubble = null
                        openChat()
                    }
                }
        }

        val state = petStateNow()
        PetFigure(
            state,
            Modifier
                .offset { IntOffset(drag.x.roundToInt(), drag.y.roundToInt()) }
                .size(with(density) { drag.size.toDp() })
                .semantics {
                    contentDescription = petDesc
                    role = Role.Button
                    // Returning true reports the click as handled, for accessibility services that
                    // can't tap.
                    onClick {
                        if (chatOpen) closeChat() else openChat()
                        true
                    }
                }
                .pointerInput(Unit) {
                    detectTapGestures { bubble = null; if (chatOpen) closeChat() else openChat() }
                }
                .pointerInput(Unit) {
                    detectDragGestures(
                        onDragStart = {
                            if (chatOpen) closeChat()
                            bubble = null
                            drag.start()
                        },
                        onDrag = { _, d -> drag.move(d.x, d.y) },
                        onDragEnd = { drag.end() },
                        onDragCancel = { drag.end() },
                    )
                },
        )
    }
}

/**
 * The pet's shared state: whether she is switched on, whether she floats in her own overlay
 * windows, how many agent pages are on screen, her clock, her saved spot on the screen edge, and
 * the chat each host window has open.
 */
object AgentPet {
    private const val PREFS = "app-ui"

    /** Agent pages now on screen; the pet hides while any is shown. */
    var agentOnScreen by mutableIntStateOf(0)

    /** Whether the pet is switched on. */
    var enabled by mutableStateOf(true)
        private set

    /** True while the pet is drawn in her own overlay windows instead of inside an app window. */
    var floating by mutableStateOf(false)
        private set

    /** The clock the pet's state is read against; ticks every second. */
    var now by mutableLongStateOf(System.currentTimeMillis())
        private set

    /** When the agent last changed what she has to show (work, a result, a new entry). */
    var since by mutableLongStateOf(System.currentTimeMillis())
        private set

    /** Each host window's chat closer, while its chat is open. */
    private val closers = mutableMapOf<AgentPetHost, () -> Unit>()

    init {
        val scope = MainScope()
        scope.launch {
            while (true) {
                now = System.currentTimeMillis()
                delay(1_000)
            }
        }
        // Any change in the agent's work or transcript restarts the pet's idle, cheer and sleep
        // timing.
        scope.launch {
            snapshotFlow { Triple(AgentHost.state, AgentHost.entries.size, AgentHost.unseen) }.collect {
                since = System.currentTimeMillis()
                now = since
            }
        }
    }

    /** Switches the pet on or off, and keeps the choice. */
    fun set(context: Context, on: Boolean) {
        enabled = on
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("agentPet", on).apply()
    }

    /** The saved spot: the edge (true for right) and the fraction of the way down it. */
    fun place(context: Context): Pair<Boolean, Float> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        enabled = prefs.getBoolean("agentPet", enabled)
        return prefs.getBoolean("agentPetRight", true) to prefs.getFloat("agentPetHome", 0.5f)
    }

    /** Keeps the edge and the fraction the pet came to rest at. */
    fun save(context: Context, right: Boolean, home: Float) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("agentPetRight", right).putFloat("agentPetHome", home).apply()
    }

    /** Whether the chat opens in a window of its own instead of inside this window. */
    fun chatInOwnWindow(): Boolean = floating

    /** Records that [host]'s chat is open and how to close it, or that it is closed (null). */
    fun chatOpenInWindow(host: AgentPetHost, closer: (() -> Unit)?) {
        if (closer == null) closers.remove(host) else closers[host] = closer
    }

    /** Back in a window whose pet chat is open closes the chat, and the key goes no further. */
    fun handleBack(host: AgentPetHost, event: KeyEvent): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_BACK) return false
        val closer = closers[host] ?: return false
        if (event.action == KeyEvent.ACTION_UP) closer()
        return true
    }
}

/** The pet as a view of its own, for a window (such as a second screen) hosted by [host]. */
@Composable
fun AgentPetView(host: AgentPetHost) {
    PetLayer(host)
}
