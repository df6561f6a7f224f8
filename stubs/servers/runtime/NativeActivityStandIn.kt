// Stand-in for android.app.NativeActivity's native side (QuestXrActivity's base). The real onCreate
// loads the activity's native library (its android.app.lib_name, libdroiddeckwayland.so with the
// OpenXR frame loop) through the APK's class loader, which the JVM has not. A Robolectric shadow of
// NativeActivity: a test lists it in @Config(shadows = [NativeActivityStandIn::class]) and the
// activity is created as a plain Activity, without native code; what the XR loop calls back
// (onXrActive, onXrFrame, onXrStatus) the test calls as the loop would. Its other natives do nothing.
package stubs.runtime

import android.app.Activity
import android.app.NativeActivity
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowActivity
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(NativeActivity::class)
class NativeActivityStandIn : ShadowActivity() {
    @RealObject private lateinit var activity: NativeActivity

    @Implementation
    protected fun onCreate(savedInstanceState: Bundle?) {
        reflector(ActivityCreate::class.java, activity).onCreate(savedInstanceState)
    }

    /** Activity's own onCreate, past NativeActivity's. */
    @ForType(Activity::class)
    interface ActivityCreate {
        @Direct fun onCreate(savedInstanceState: Bundle?)
    }
}
