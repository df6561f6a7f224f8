package com.taldevik.launcher.input

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import java.util.Locale

/**
 * Reads a USB boot-protocol HID mouse directly by claiming its interface, and hands decoded
 * motion, button and wheel changes to a [Listener] on the main thread.
 *
 * The device's own HID report descriptor is fetched and parsed to decide whether it can be read
 * in report protocol; otherwise it is switched to the boot protocol.
 */
class UsbMouse(
    private val context: Context,
    private val listener: Listener,
) {
    interface Listener {
        fun onMove(dx: Int, dy: Int)
        fun onButton(index: Int, down: Boolean)
        fun onWheel(steps: Int)

        /** Access to a mouse was just granted; [grab] can now take it. */
        fun onChanged()

        /** The claimed mouse stopped responding. */
        fun onLost()
    }

    /** Whether this class currently owns a mouse's reports. */
    val active: Boolean get() = grab != null

    private val usb by lazy { context.getSystemService(Context.USB_SERVICE) as UsbManager }
    private val main = Handler(Looper.getMainLooper())

    private val permissionAction by lazy { context.packageName + ".USB_MOUSE_PERMISSION" }

    @Volatile
    private var grab: Grab? = null

    /** Reader thread of the latest grab; the next reader joins it before claiming the device. */
    private var lastReader: Thread? = null

    /** Device names access has been requested for this session, so each is asked only once. */
    private val asked = mutableSetOf<String>()

    /** Device names that could not be set up or stopped responding; these are not taken again. */
    private val failed = mutableSetOf<String>()

    private var receiverRegistered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            Log.i(TAG, "USB mouse access " + if (granted) "granted" else "denied")
            if (granted) {
                listener.onChanged()
            }
        }
    }

    /** Starts reading a connected USB boot mouse if one is found and access is granted. */
    fun grab(): Boolean {
        // An existing grab counts as success; nothing is re-claimed.
        if (grab != null) return true

        val (candidate, mouseIface) = findMouse() ?: return false
        if (candidate.deviceName in failed) return false

        if (!usb.hasPermission(candidate)) {
            // Asked once per device name, so a denial is not re-prompted on every grab().
            if (candidate.deviceName in asked) return false
            asked.add(candidate.deviceName)
            askPermission(candidate)
            return false
        }

        // The first interrupt IN endpoint is used. Without one, grab() returns false without
        // marking the device failed.
        val endpoint = (0 until mouseIface.endpointCount)
            .map { mouseIface.getEndpoint(it) }
            .firstOrNull { it.direction == UsbConstants.USB_DIR_IN && it.type == UsbConstants.USB_ENDPOINT_XFER_INT }
            ?: return false
        val grab = Grab(candidate, mouseIface, endpoint, lastReader)
        // Recorded before start, so the next Grab joins this reader and never claims the interface
        // while this one still holds it.
        lastReader = grab.thread
        grab.thread.start()
        // ended(), deliver() and lost() compare against this field. Calls they make while another
        // grab is stored are ignored.
        this.grab = grab
        return true
    }

    /** Lets the mouse go back to the kernel's driver. */
    fun release() {
        val grab = grab ?: return
        // Cleared before cancelling, so calls the old reader has already posted find grab !== this
        // and do nothing.
        this.grab = null
        grab.cancel()
    }

    fun close() {
        release()
        // Guarded because unregistering a receiver that is not registered throws.
        if (receiverRegistered) runCatching { context.unregisterReceiver(receiver) }
        receiverRegistered = false
    }

    /** A USB device Android also lists as a non-virtual mouse, with a boot-protocol mouse
     * interface (0x03/0x01/0x02). */
    private fun findMouse(): Pair<UsbDevice, UsbInterface>? {
        // Vendor and product pairs of non-virtual input devices Android reports as mice. A USB
        // device must match one of them.
        val mice = InputDevice.getDeviceIds().toList()
            .mapNotNull { InputDevice.getDevice(it) }
            .filter { !it.isVirtual && it.supportsSource(InputDevice.SOURCE_MOUSE) }
            .map { it.vendorId to it.productId }
            .toSet()

        return usb.deviceList.values
            .filter { (it.vendorId to it.productId) in mice }
            .firstNotNullOfOrNull { candidate ->
                for (index in 0 until candidate.interfaceCount) {
                    val candidateIface = candidate.getInterface(index)
                    if (isBootMouse(candidateIface)) return@firstNotNullOfOrNull candidate to candidateIface
                }
                null
            }
    }

    private fun askPermission(candidate: UsbDevice) {
        if (!receiverRegistered) {
            val filter = IntentFilter(permissionAction)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Not exported, so other apps cannot send this action to the receiver.
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
            receiverRegistered = true
        }
        // From Android 12 a PendingIntent must declare its mutability.
        val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val pending = PendingIntent.getBroadcast(
            context, 0, Intent(permissionAction).setPackage(context.packageName), mutable
        )
        runCatching { usb.requestPermission(candidate, pending) }.onFailure {
            // The request failed; allow a later one rather than never again.
            asked.remove(candidate.deviceName)
            Log.w(TAG, "requestPermission", it)
        }
    }

    /** One claim of one mouse interface, read on its own thread. */
    private inner class Grab(
        private val device: UsbDevice,
        private val mouse: UsbInterface,
        private val endpoint: UsbEndpoint,
        private val previous: Thread?,
    ) {
        @Volatile
        private var running = true
        private val claimLock = Any()
        val thread = Thread({ run() }, "usb-mouse")

        fun cancel() {
            // Signal under the claim lock, so a reader about to claim either sees running=false
            // and backs off, or has already claimed and releases the interface itself.
            synchronized(claimLock) { running = false }
        }

        private fun run() {
            // Runs off the main thread: joining a leftover reader can block for up to its
            // poll period in bulkTransfer.
            runCatching { previous?.join() }
            // Skipped if cancelled while waiting for the previous reader.
            val connection = if (running) usb.openDevice(device) else null
            if (connection == null) {
                // Not marked failed: a device that could not be opened or claimed is tried again
                // by a later grab().
                main.post { ended(markFailed = false) }
                return
            }
            var claimed = false
            var bootProtocol = false
            try {
                synchronized(claimLock) {
                    // The running check and the claim share cancel()'s lock. Once cancel() has
                    // returned, no new claim can start.
                    claimed = running && connection.claimInterface(mouse, true)
                }
                if (!claimed) {
                    main.post { ended(markFailed = false) }
                    return
                }
                // Returning here still runs the finally block, which releases the claimed
                // interface.
                if (!running) return
                val format = setUp(connection)
                if (format == null) {
                    // Marked failed: a device that accepts neither protocol is not taken again by
                    // this object.
                    main.post { ended(markFailed = true) }
                    return
                }
                // BOOT is compared by identity. Only the shared boot format leads to restoring
                // report protocol on release.
                bootProtocol = format === HidMouseReport.BOOT
                if (!running) return
                Log.i(
                    TAG,
                    "reading USB mouse %04x:%04x \"%s\" directly (%s)".format(
                        Locale.ROOT, device.vendorId, device.productId,
                        device.productName,
                        if (bootProtocol) "boot protocol" else "report ${format.reportId}",
                    ),
                )
                read(connection, format)
            } finally {
                if (claimed) {
                    if (bootProtocol) {
                        // Leave the device in report protocol for the kernel driver.
                        connection.controlTransfer(
                            0x21, SET_PROTOCOL, HID_REPORT_PROTOCOL,
                            mouse.id, null, 0, CONTROL_TIMEOUT_MS,
                        )
                    }
                    connection.releaseInterface(mouse)
                }
                connection.close()
            }
        }

        private fun setUp(connection: UsbDeviceConnection): HidMouseReport? {
            val buffer = ByteArray(HID_DESCRIPTOR_LENGTH)
            // 0x81 is a standard, interface-targeted IN request. The descriptor type goes in the
            // high byte, giving 0x2200 with index 0.
            val size = connection.controlTransfer(
                0x81, GET_DESCRIPTOR, HID_REPORT_DESCRIPTOR shl 8, mouse.id,
                buffer, buffer.size, CONTROL_TIMEOUT_MS,
            )
            // Only the bytes the device actually returned are parsed.
            val report = if (size > 0) HidMouseReport.parse(buffer.copyOf(size)) else null

            // A mouse whose report descriptor parsed is switched to report protocol; anything
            // else gets the boot protocol.
            val toReport = report != null && running && connection.controlTransfer(
                0x21, SET_PROTOCOL, HID_REPORT_PROTOCOL, mouse.id, null, 0, CONTROL_TIMEOUT_MS,
            ) >= 0
            return when {
                toReport -> report
                // If the switch to report protocol is refused, the boot protocol is tried before
                // giving up.
                running && connection.controlTransfer(
                    0x21, SET_PROTOCOL, HID_BOOT_PROTOCOL, mouse.id, null, 0, CONTROL_TIMEOUT_MS
                ) >= 0 -> HidMouseReport.BOOT
                else -> null
            }
        }

        private fun read(connection: UsbDeviceConnection, format: HidMouseReport) {
            // bulkTransfer returns on data or after READ_TIMEOUT_MS, so the loop notices a
            // cancel within one read period.
            val buffer = ByteArray(maxOf(endpoint.maxPacketSize, 8))
            // Must stay below READ_TIMEOUT_MS (100). Otherwise an ordinary timed-out read would
            // count as a failure.
            val maxSilence = 50L
            var lastButtons = 0
            var failures = 0

            while (running) {
                val since = SystemClock.uptimeMillis()
                val transferred = connection.bulkTransfer(
                    endpoint, buffer, buffer.size, READ_TIMEOUT_MS,
                )
                if (transferred <= 0) {
                    // Only a return that is faster than the requested wait counts as an error
                    // (a severed cable, an errored transfer); a full timeout is an idle mouse.
                    if (SystemClock.uptimeMillis() - since < maxSilence && ++failures >= MAX_FAILURES) {
                        main.post { lost() }
                        return
                    }
                    continue
                }
                // Any data resets the count, so only consecutive fast errors add up.
                failures = 0

                // An undecodable report is skipped and leaves lastButtons unchanged.
                val state = format.decode(buffer, transferred) ?: continue
                // Bits that differ from the previous report. For example, last 0b01 and now 0b10
                // give 0b11, so button 0 is reported up and button 1 down.
                val changed = lastButtons xor state.buttons
                lastButtons = state.buttons
                main.post { deliver(state, changed) }
            }
        }

        private fun ended(markFailed: Boolean) {
            if (grab !== this) return // superseded by release
            if (markFailed) failed.add(device.deviceName)
            Log.i(TAG, "USB mouse \"${device.productName}\" could not be set up")
            grab = null
        }

        private fun deliver(state: HidMouseReport.State, changed: Int) {
            if (grab !== this) return
            if (state.dx != 0 || state.dy != 0) listener.onMove(state.dx, state.dy)
            // Only bits 0 to 4 are reported; higher button bits are ignored.
            for (bit in 0 until BUTTONS) {
                if (changed and (1 shl bit) != 0) {
                    listener.onButton(bit, state.buttons and (1 shl bit) != 0)
                }
            }
            if (state.wheel != 0) listener.onWheel(state.wheel)
        }

        private fun lost() {
            if (grab !== this) return
            failed.add(device.deviceName)
            Log.i(TAG, "USB mouse stopped responding")
            grab = null
            listener.onLost()
        }
    }

    companion object {
        private const val TAG = "UsbMouse"

        /** How long one bulkTransfer may block; bounds how fast a cancelled reader stops. */
        private const val READ_TIMEOUT_MS = 100
        private const val CONTROL_TIMEOUT_MS = 1_000
        private const val HID_DESCRIPTOR_LENGTH = 1_024
        private const val BUTTONS = 5

        private const val GET_DESCRIPTOR = 0x06
        private const val HID_REPORT_DESCRIPTOR = 0x22
        private const val SET_PROTOCOL = 0x0B
        private const val HID_BOOT_PROTOCOL = 0
        private const val HID_REPORT_PROTOCOL = 1

        /** Consecutive fast read errors before giving up on a device. */
        private const val MAX_FAILURES = 5

        /** HID boot subclass and mouse protocol. */
        private const val SUBCLASS_BOOT = 1
        private const val PROTOCOL_MOUSE = 2

        /** HID class, boot subclass, mouse protocol. */
        private fun isBootMouse(iface: UsbInterface): Boolean =
            iface.interfaceClass == UsbConstants.USB_CLASS_HID &&
                iface.interfaceSubclass == SUBCLASS_BOOT &&
                iface.interfaceProtocol == PROTOCOL_MOUSE

        /**
         * On a background thread, briefly claims and releases the boot-mouse interface of every
         * permitted USB device, handing it back to Android's driver.
         */
        fun returnLeftover(context: Context) {
            Thread({
                runCatching {
                    val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
                    for (candidate in manager.deviceList.values) {
                        if (!manager.hasPermission(candidate)) continue
                        val mouseIface = (0 until candidate.interfaceCount)
                            .map { candidate.getInterface(it) }
                            .firstOrNull { isBootMouse(it) } ?: continue
                        val device = manager.openDevice(candidate) ?: continue
                        // Not forced, so a driver currently bound to the interface is not
                        // detached.
                        if (device.claimInterface(mouseIface, false)) {
                            device.releaseInterface(mouseIface)
                            Log.i(TAG, "returned USB mouse \"${candidate.productName}\" to Android")
                        }
                        device.close()
                    }
                }.onFailure {
                    Log.w(TAG, "returning a USB mouse to Android failed", it)
                }
            }, "usb-mouse-return").start()
        }
    }
}
