/*
 * Turns raw control values into output events according to the current InputProfile. Each Channel
 * pairs a role and a control with one resolved action, and update turns its value into key,
 * button, command or trackpad output; tick turns held stick deflection into pointer motion and
 * wheel steps. PadSource sends a gamepad report through one channel per pad control and rebuilds a
 * merged PadState, passing the raw report straight through while every route is an unblocked
 * Native without a target. Keys and buttons are reference-counted. Profile changes and releaseAll
 * block any control still held until it returns to neutral.
 */
package com.taldevik.launcher.input

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.round

// Pad button codes, indexed by InputControl ordinal.
private val padButtons = intArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 13)
/**
 * Reads one control from a report. D-pad directions come out as 0 or 1, triggers as their level,
 * and sticks as their X axis. Any other control counts as a pressed button when its ordinal has an
 * entry in padButtons, and reads 0 otherwise.
 */
internal fun PadState.value(control: InputControl): Float = when (control) {
    InputControl.UP -> if (up) 1f else 0f
    InputControl.RIGHT -> if (right) 1f else 0f
    InputControl.DOWN -> if (down) 1f else 0f
    InputControl.LEFT -> if (left) 1f else 0f
    InputControl.LT -> leftTrigger
    InputControl.RT -> rightTrigger
    InputControl.LS -> leftX
    InputControl.RS -> rightX
    else -> if (control.ordinal < padButtons.size && isDown(padButtons[control.ordinal])) 1f else 0f
}
/**
 * Only the sticks have a second axis; every other control reports 0 here.
 */
internal fun PadState.secondValue(control: InputControl): Float = when (control) {
    InputControl.LS -> leftY
    InputControl.RS -> rightY
    else -> 0f
}
/**
 * Merges a routed value into the state without lowering what another route already set. D-pad
 * flags and buttons switch on above 0.5, triggers keep the maximum, and a stick keeps whichever
 * vector is longer. For example, a left stick at (0.3, 0.4) has squared length 0.25, so a later
 * (0.6, 0) with 0.36 replaces it.
 */
internal fun PadState.add(control: InputControl, x: Float, y: Float = 0f) {
    when (control) {
        InputControl.UP -> up = up || x > 0.5f
        InputControl.RIGHT -> right = right || x > 0.5f
        InputControl.DOWN -> down = down || x > 0.5f
        InputControl.LEFT -> left = left || x > 0.5f
        InputControl.LT -> leftTrigger = maxOf(leftTrigger, x)
        InputControl.RT -> rightTrigger = maxOf(rightTrigger, x)
        InputControl.LS -> if (x * x + y * y > leftX * leftX + leftY * leftY) { leftX = x; leftY = y }
        InputControl.RS -> if (x * x + y * y > rightX * rightX + rightY * rightY) { rightX = x; rightY = y }
        else -> if (control.ordinal < padButtons.size && x > 0.5f) press(padButtons[control.ordinal], true) else Unit
    }
}

class InputRouter(private val output: InputOutput) {

    /**
     * Per-key press counts, so key codes must lie between 0 and 255.
     */
    private val keys = IntArray(256)
    /**
     * Per-button press counts indexed by code minus 0x110, so only the five codes from 0x110
     * upward fit.
     */
    private val buttons = IntArray(5)
    private val channels = ArrayList<Channel>()
    private val pads = ArrayList<PadSource>()
    /**
     * Callbacks that run before a profile change or releaseAll, ahead of the pad snapshots and
     * channel suspension.
     */
    private val snapshots = ArrayList<() -> Unit>()

    private var profile = InputProfile.defaults("game")
    private var enabled = true
    private var wheel = 0f
    private var horizontalWheel = 0f
    /**
     * True while held deflection is producing motion. requestMotion asks the output only once per
     * stretch of motion.
     */
    private var moving = false

    @Synchronized fun beforeProfileChange(snapshot: () -> Unit) {
        snapshots += snapshot
    }

    @Synchronized fun removeSnapshot(snapshot: () -> Unit) {
        snapshots -= snapshot
    }

    /**
     * Returns whether the state changed. Disabling releases everything first, and every pad then
     * recomputes whether it can pass reports through.
     */
    @Synchronized fun setEnabled(on: Boolean): Boolean {
        if (enabled == on) return false
        if (!on) releaseAll()
        enabled = on
        pads.forEach { it.refreshIdentity() }
        return true
    }

    /**
     * Order matters here. Pads copy their last raw report into their channels before configure
     * calls suspend, so controls held at the moment of the switch are blocked instead of firing
     * under the new action.
     */
    @Synchronized fun setProfile(next: InputProfile) {
        if (profile == next) return
        snapshots.forEach { it() }
        pads.forEach(PadSource::snapshot)
        profile = next
        channels.forEach { it.configure(it.actionFrom(next)) }
        pads.forEach(PadSource::refreshIdentity)
        // Fractional wheel remainders left over from the old profile are dropped.
        wheel = 0f
        horizontalWheel = 0f
        moving = false
    }

    /**
     * If a retained report is given, the new pad's held controls are blocked until they return to
     * neutral.
     */
    @JvmOverloads @Synchronized fun pad(role: InputRole, retained: PadState? = null): PadSource =
        PadSource(role, retained).also { pads += it }

    @Synchronized fun channel(
        role: InputRole,
        control: InputControl,
        fixedAction: InputAction? = null,
        element: InputSurfaceElement? = null,
        elementClick: Boolean = false
    ): Channel =
        Channel(
            role,
            control,
            fixedAction,
            element,
            elementClick
        ).also {
            channels += it
            // A new channel takes its action from the current profile immediately.
            it.configure(it.actionFrom(profile))
        }

    /**
     * Uses the same release sequence as a profile change but keeps each channel's action.
     * Suspended channels stay blocked while their control is held.
     */
    @Synchronized fun releaseAll() {
        snapshots.forEach { it() }
        pads.forEach(PadSource::snapshot)
        channels.forEach(Channel::suspend)
        pads.forEach(PadSource::refreshIdentity)
        wheel = 0f
        horizontalWheel = 0f
        moving = false
    }

    /**
     * Returns false without any output while disabled. Otherwise it sums pointer and scroll rates
     * from non-trackpad channels, treating any axis at or below 0.12 as zero, and scales them by
     * the elapsed time clamped to 0 to 0.05 seconds. For example, x = 0.5 with speed 800 over
     * 0.016 seconds moves the pointer by 6.4, and a 0.2 second gap still counts as only 0.05.
     */
    @Synchronized fun tick(seconds: Float): Boolean {
        if (!enabled) return false
        var dx = 0f
        var dy = 0f
        var scroll = 0f
        var horizontalScroll = 0f
        channels.forEach { channel ->
            if (channel.blocked) return@forEach
            // Trackpads move the pointer from finger deltas in update(), not from held deflection.
            if (channel.control.isTrackpad) return@forEach
            val x = if (abs(channel.x) > 0.12f) channel.x else 0f
            val y = if (abs(channel.y) > 0.12f) channel.y else 0f
            when (val action = channel.action) {
                is InputAction.Pointer -> {
                    dx += x * action.speed
                    dy += y * action.speed
                }
                is InputAction.Scroll -> {
                    if (action.horizontal) horizontalScroll += x * action.speed
                    else scroll += y * action.speed
                }
                else -> Unit
            }
        }
        val movement = seconds.coerceIn(0f, 0.05f)
        if (dx != 0f || dy != 0f) output.pointer(dx * movement, dy * movement)
        // Scroll rates accumulate as fractions, and flushWheel emits only whole steps.
        wheel += scroll * movement
        horizontalWheel += horizontalScroll * movement
        flushWheel()
        // The result also becomes the moving flag, so once motion stops a later update can request
        // motion again.
        return (dx != 0f || dy != 0f || scroll != 0f || horizontalScroll != 0f)
            .also { moving = it }
    }

    /**
     * Emits the whole part of each accumulator and keeps the remainder. toInt truncates toward
     * zero, so 1.3 emits 1 and keeps 0.3, and -1.3 emits -1 and keeps -0.3.
     */
    private fun flushWheel() {
        val wholeWheel = wheel.toInt()
        if (wholeWheel != 0) { wheel -= wholeWheel; output.scroll(wholeWheel) }
        val wholeHorizontal = horizontalWheel.toInt()
        if (wholeHorizontal != 0) {
            horizontalWheel -= wholeHorizontal
            output.scrollHorizontal(wholeHorizontal)
        }
    }

    /**
     * Output fires only when the count crosses zero, so two channels holding the same key produce
     * one press and one release. A release at a zero count is clamped and emits nothing.
     */
    private fun key(code: Int, pressed: Boolean) {
        val before = keys[code]
        keys[code] = (before + if (pressed) 1 else -1).coerceAtLeast(0)
        if ((before == 0) != (keys[code] == 0)) output.key(code, pressed)
    }

    /**
     * Counts the same way as key, but for mouse buttons.
     */
    private fun button(code: Int, pressed: Boolean) {
        val index = code - 0x110
        val before = buttons[index]
        buttons[index] = (before + if (pressed) 1 else -1).coerceAtLeast(0)
        if ((before == 0) != (buttons[index] == 0)) output.button(code, pressed)
    }

    /**
     * Holds one role and control together with its resolved action. x, y and contact keep the
     * latest clamped input, and suspend uses them to decide whether the channel stays blocked.
     */
    inner class Channel internal constructor(
        val role: InputRole,
        val control: InputControl,
        private val fixedAction: InputAction?,
        private val surfaceElement: InputSurfaceElement?,
        private val elementClick: Boolean
    ) {
        /**
         * Starts as a Native without a target and changes only through configure.
         */
        var action: InputAction = InputAction.Native()
            private set
        /**
         * Held state of the up, right, down and left keys in four-direction mode.
         */
        private val directions = BooleanArray(4)
        private var held = false
        /**
         * Keys pressed in eight-sector mode, which are released when the sector changes.
         */
        private var radialKeys: List<Int> = emptyList()
        internal var x = 0f
        internal var y = 0f
        internal var contact = false
        // Set while a control is still held across a remap; cleared once it returns to neutral.
        internal var blocked = false

        /**
         * A surface element's own mapping takes precedence, either its click mapping or its
         * per-control one. The plain role-and-control action is the fallback when the element has
         * none.
         */
        internal fun actionFrom(profile: InputProfile): InputAction {
            val target = surfaceElement
            if (target != null) {
                val mapped = if (elementClick) profile.elementClickAction(role, target)
                else profile.elementAction(role, target.id, control)
                if (mapped != null) return mapped
            }
            return profile.action(role, control)
        }

        /**
         * suspend runs before action changes, so releaseOutputs still sees the old action and
         * lifts its keys. A fixed action overrides the profile. An action not valid here becomes
         * Disabled for surface elements and a Native without a target otherwise.
         */
        internal fun configure(value: InputAction) {
            suspend()
            val adjusted = fixedAction ?: value
            val valid = if (elementClick) {
                adjusted.validForClick()
            } else {
                val element = surfaceElement
                if (element != null) adjusted.validFor(element) else adjusted.validFor(control)
            }
            action = if (valid) adjusted else if (surfaceElement != null) InputAction.Disabled else InputAction.Native()
        }

        internal fun observe(x: Float, y: Float = 0f, contact: Boolean = false) {
            this.x = x
            this.y = y
            this.contact = contact
        }

        /**
         * Records a held value and suspends, which leaves the channel blocked if that value lies
         * outside the dead zone.
         */
        internal fun awaitNeutral(value: Float, second: Float, touching: Boolean) {
            synchronized(this@InputRouter) {
                observe(value, second, touching)
                suspend()
            }
        }

        /**
         * Whether this channel currently passes its own control through unchanged.
         */
        internal fun nativeIdentity(): Boolean =
            enabled &&
                !blocked &&
                (action as? InputAction.Native)?.target == null &&
                action is InputAction.Native

        fun acceptsPointerGesture(): Boolean =
            synchronized(this@InputRouter) {
                enabled &&
                    !blocked &&
                    contact &&
                    action is InputAction.Pointer
            }

        /** Applies a pointer gesture delta under the router lock. */
        fun pointerDelta(dx: Float, dy: Float) {
            synchronized(this@InputRouter) {
                val pointer = action as? InputAction.Pointer ?: return
                if (!enabled || blocked || !contact) return
                // Non-finite deltas are dropped rather than sent to the output.
                if (!dx.isFinite() || !dy.isFinite()) return
                output.pointer(dx * pointer.speed, dy * pointer.speed)
            }
        }

        /** Applies wheel steps under the router lock. */
        fun wheelSteps(steps: Int) {
            synchronized(this@InputRouter) {
                val scroll = action as? InputAction.Scroll ?: return
                if (!enabled || blocked || steps == 0) return
                if (scroll.horizontal) output.scrollHorizontal(steps) else output.scroll(steps)
            }
        }

        /** Releases every emitted output and blocks the channel while its control is still active. */
        internal fun suspend() {
            releaseOutputs()
            // The 0.12 dead zone matches tick, so a control resting inside it is not blocked.
            blocked = contact || abs(x) > .12f || abs(y) > .12f
        }

        /**
         * Clamps both axes to -1..1 and returns the control a pad should report for this input.
         * That is the Native target, or the channel's own control when the target is null, and
         * null for any other action or while disabled or blocked. While disabled it only tracks
         * whether the control is held. A blocked channel unblocks on its first neutral update, and
         * that update emits nothing.
         */
        fun update(value: Float, second: Float = 0f, touching: Boolean = false): InputControl? = synchronized(this@InputRouter) {
            val previousX = x
            val previousY = y
            val previousContact = contact
            x = value.coerceIn(-1f, 1f)
            y = second.coerceIn(-1f, 1f)
            contact = touching
            var result: InputControl? = null
            if (!enabled) {
                blocked = contact || abs(x) > .12f || abs(y) > .12f
            } else if (blocked) {
                if (!contact && abs(x) <= .12f && abs(y) <= .12f) blocked = false
            } else {
                when (val current = action) {
                    is InputAction.Native -> result = current.target ?: control
                    is InputAction.Disabled -> Unit
                    is InputAction.Pointer -> {
                        if (control.isTrackpad) {
                            // Motion needs contact on both this update and the previous one, so a
                            // first touch sets a reference point instead of jumping. Vertical
                            // finger motion is inverted for the pointer.
                            if (this.contact && previousContact) {
                                output.pointer(
                                    (this.x - previousX) * current.speed,
                                    -(this.y - previousY) * current.speed
                                )
                            }
                        } else requestMotion()
                    }
                    is InputAction.Scroll -> {
                        if (control.isTrackpad) {
                            if (this.contact && previousContact) {
                                // Horizontal trackpad scrolling subtracts the finger delta, while
                                // vertical scrolling adds it.
                                if (current.horizontal) {
                                    horizontalWheel -= (this.x - previousX) * current.speed
                                } else wheel += (this.y - previousY) * current.speed
                                flushWheel()
                            }
                        } else requestMotion()
                    }
                    is InputAction.Directions -> {
                        // Trackpad vertical input is inverted so that up means the same as it does
                        // on a stick.
                        val vertical = if (control.isTrackpad) -this.y else this.y
                        val diagonals = current.diagonals
                        if (diagonals == null) {
                            // Each direction presses above 0.55 and releases at 0.35 or below. Up
                            // and left use the negated axes.
                            direction(0, -vertical, current.up)
                            direction(1, this.x, current.right)
                            direction(2, vertical, current.down)
                            direction(3, -this.x, current.left)
                        } else {
                            // Eight 45-degree sectors; even sectors are the four directions, odd ones diagonals.
                            val angles = listOf(current.up, current.right, current.down, current.left)
                            // Worked case: x = 0 and vertical = -1 gives -90 degrees, and
                            // round(-2) + 2 is sector 0, the up key. x = 1 and vertical = 0 gives
                            // sector 2, right. x = 0.7 and vertical = -0.7 gives sector 1, the
                            // first diagonal.
                            val angle = Math.toDegrees(atan2(vertical, this.x).toDouble())
                            val sector = (round(angle / 45).toInt() + 2).mod(8)
                            val magnitude = hypot(this.x.toDouble(), vertical.toDouble()).toFloat()
                            val nextKeys =
                                when {
                                    // Within 0.24 of centre no key is held.
                                    magnitude < 0.24f -> emptyList()
                                    sector % 2 == 0 -> listOf(angles[sector / 2])
                                    // A diagonal with code 0 falls back to pressing both
                                    // neighbouring direction keys. Zero codes are then dropped
                                    // from the resulting list.
                                    diagonals[sector / 2] != 0 -> listOf(diagonals[sector / 2])
                                    else -> listOf(angles[sector / 2], angles[(sector / 2 + 1) % 4])
                                }.filter { it != 0 }.distinct()
                            // Keys leaving the set are released before the new ones are pressed.
                            radialKeys.filterNot(nextKeys::contains).forEach { key(it, false) }
                            nextKeys.filterNot(radialKeys::contains).forEach { key(it, true) }
                            radialKeys = nextKeys
                        }
                    }
                    else -> {
                        // Uses hysteresis: a stick or trigger presses above 0.55 and releases only
                        // at 0.35 or below. A trackpad presses on contact instead.
                        val next = if (control.isTrackpad) this.contact else maxOf(abs(this.x), abs(this.y)) > if (held) .35f else .55f
                        if (held != next) {
                            held = next
                            // Keys press in listed order and release in reverse order.
                            when (current) {
                                is InputAction.Keys -> if (next) current.codes.forEach { key(it, true) } else current.codes.asReversed().forEach { key(it, false) }
                                is InputAction.MouseButton -> button(current.code, next)
                                // Commands fire on release.
                                is InputAction.Command -> if (!next) output.command(current.command, role)
                                else -> Unit
                            }
                        }
                    }
                }
            }
            result
        }

        /**
         * For non-trackpad channels, pointer and scroll output comes from tick. This call only
         * asks the output once to start ticking when deflection passes the dead zone.
         */
        private fun requestMotion() {
            if (!moving && (abs(x) > .12f || abs(y) > .12f)) {
                moving = true
                output.requestMotion()
            }
        }

        /**
         * Unlike suspend, this clears the input state and unblocks the channel, so the next update
         * acts at once.
         */
        fun release() = synchronized(this@InputRouter) {
            releaseOutputs()
            x = 0f
            y = 0f
            contact = false
            blocked = false
        }

        fun close() = synchronized(this@InputRouter) {
            release()
            channels.remove(this)
        }

        /**
         * Tracks the direction state even when code is 0; in that case no key is sent.
         */
        private fun direction(index: Int, value: Float, code: Int) {
            val next = value > if (directions[index]) .35f else .55f
            if (directions[index] != next) {
                directions[index] = next
                if (code != 0) key(code, next)
            }
        }

        /**
         * Releases whatever the current action holds and clears all held state. Radial keys are
         * released whatever the action is.
         */
        private fun releaseOutputs() {
            when (val current = action) {
                is InputAction.Keys -> if (held) current.codes.asReversed().forEach { key(it, false) }
                is InputAction.MouseButton -> if (held) button(current.code, false)
                is InputAction.Directions -> listOf(current.up, current.right, current.down, current.left)
                    .forEachIndexed { index, code ->
                        if (directions[index] && code != 0) key(code, false) }
                else -> Unit
            }
            radialKeys.forEach { key(it, false) }
            radialKeys = emptyList()
            held = false
            directions.fill(false)
        }
    }

    /**
     * Gamepad front end with one channel per pad control for its role. identity marks when reports
     * can pass through unchanged. nativeCandidate records that every route is a Native without a
     * target, even while some routes are still blocked.
     */
    inner class PadSource(role: InputRole, retained: PadState?) {
        private val routes = InputControl.padControls.map { channel(role, it) }
        private val reusable = PadState()
        private var identity = true
        private var nativeCandidate = true
        /**
         * Most recent raw report. snapshot uses it to block held controls across a profile change.
         */
        private var last: PadState? = retained

        init {
            // Controls already held in a retained report must return to neutral before they act.
            retained?.let { state ->
                routes.forEach {
                    it.awaitNeutral(state.value(it.control), state.secondValue(it.control), false)
                }
            }
            refreshIdentity()
        }

        /**
         * identity requires the router to be enabled, every route to be a Native without a target,
         * and no route to be blocked.
         */
        internal fun refreshIdentity() {
            nativeCandidate = routes.all {
                (it.action as? InputAction.Native)?.target == null && it.action is InputAction.Native
            }
            identity = enabled && nativeCandidate && routes.none { it.blocked }
        }

        /**
         * Copies the last raw report into the channel axes without acting on it, so a following
         * suspend sees which controls are held.
         */
        internal fun snapshot() {
            last?.let { state ->
                routes.forEach {
                    it.x = state.value(it.control)
                    it.y = state.secondValue(it.control)
                }
            }
        }

        /**
         * In identity mode the raw report is returned as is, and the channels are not updated.
         * Otherwise the result is the shared reusable object, which the next call overwrites. It
         * holds only the controls whose channels return a native control, merged with add.
         */
        fun route(raw: PadState): PadState = synchronized(this@InputRouter) {
            last = raw
            if (identity) return raw
            reusable.clear()
            routes.forEach { route ->
                val value = raw.value(route.control)
                val second = raw.secondValue(route.control)
                val current = route.update(value, second)
                if (current != null) reusable.add(current, value, second)
            }
            // Passthrough resumes once every route is back at neutral under an all-native profile.
            if (nativeCandidate && enabled && routes.none { it.blocked }) identity = true
            return reusable
        }

        /**
         * Releases every route and forgets the last report, so a later profile change has nothing
         * to snapshot for this pad.
         */
        fun release() = synchronized(this@InputRouter) {
            routes.forEach(Channel::release)
            last = null
            reusable.clear()
            refreshIdentity()
        }

        /**
         * Closing removes each route channel, and then the pad itself, from the router.
         */
        fun close() = synchronized(this@InputRouter) {
            release()
            routes.forEach(Channel::close)
            pads.remove(this)
        }
    }
}
