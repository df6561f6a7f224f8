// Stand-ins for AR glasses plugged into the phone: their display (a presentation display, as
// Android lists the glasses' screen over USB-C) and their USB device (XREAL's vendor id, for the
// USB permission and the model). Robolectric's display manager only adds internal displays of
// type 0 by name, so the glasses' DisplayInfo is copied from the built-in display and handed to
// its package-private addDisplay; Robolectric has no UsbDevice shadow, so the device is built
// with UsbDevice.Builder and listed through ShadowUsbManager.
package stubs.devices

import android.app.Application
import android.hardware.display.DisplayManagerGlobal
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.view.Display
import android.view.DisplayInfo
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowDisplayManagerGlobal

object GlassesStandIns {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Attaches the glasses' display named [name], showing [modes] (width, height, rate; the first
     * is the active one); its display id.
     */
    fun plugDisplay(name: String, modes: List<Triple<Int, Int, Float>>): Int {
        val global = DisplayManagerGlobal.getInstance()
        val all = modes.mapIndexed { i, (w, h, hz) -> Display.Mode(100 + i, w, h, hz) }.toTypedArray()
        val (width, height) = modes.first()
        val info = DisplayInfo(global.getDisplayInfo(Display.DEFAULT_DISPLAY)).apply {
            type = Display.TYPE_EXTERNAL
            flags = Display.FLAG_PRESENTATION
            this.name = name
            uniqueId = "local:glasses-$name"
            supportedModes = all
            appsSupportedModes = all
            modeId = 100
            defaultModeId = 100
            logicalWidth = width; logicalHeight = height
            appWidth = width; appHeight = height
            state = Display.STATE_ON
        }
        val add = ShadowDisplayManagerGlobal::class.java.getDeclaredMethod("addDisplay", DisplayInfo::class.java)
            .apply { isAccessible = true }
        return add.invoke(Shadow.extract<ShadowDisplayManagerGlobal>(global), info) as Int
    }

    fun unplugDisplay(id: Int) = ShadowDisplayManager.removeDisplay(id)

    /** Lists a USB device with XREAL's vendor id and [productId]; [granted]: the app may use it. */
    fun plugUsb(productId: Int, productName: String, granted: Boolean): UsbDevice {
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x3318, productId, 0, 0, 0, "XREAL", productName, "1.0",
            arrayOf<UsbConfiguration>(), "0000", false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String) = "0000"
        })
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, granted)
        return device
    }
}
