package com.taldevik.launcher.wayland;

import android.hardware.HardwareBuffer;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Thin JNI facade over the embedded Wayland compositor (droiddeckwayland).
 */
public final class WaylandCompositor {
    public static final int CURSOR_BUF_INTS = 65542;
    public static final int FG_ENGINE_DDFG = 1;
    public static final int FG_ENGINE_LSFG = 0;
    public static final int HDR_MODE_FORCE = 2;
    public static final int HDR_MODE_OFF = 0;
    public static final int HDR_MODE_ON = 1;

    /**
     * Listener fields are volatile so that native callbacks on other threads see the latest
     * registration.
     */
    private static volatile Runnable firstFrameListener;
    private static volatile GameListener gameListener;
    /**
     * This counts every onGameFrame call since the class loaded and is never reset here.
     */
    private static volatile long gameFrames;
    private static volatile PointerLockListener pointerLockListener;
    private static volatile ClipboardListener clipboardListener;
    private static volatile TextInputListener textInputListener;

    /**
     * Zero means no game frame has been seen yet. recentFrameIntervalMs reports -1 in that case.
     */
    private static volatile long lastFrameNanos;
    private static volatile long frameIntervalNanos;
    private static volatile File sessionLogFile;

    /** Sub-pixel pointer motion (in 1/256 units) not yet sent to the compositor. */
    private static float pendingDeltaX;
    /**
     * Both pending values are changed only by sendPointerDelta(float). Each stays in [0, 1)
     * between calls.
     */
    private static float pendingDeltaY;

    static {
        // The library loads when the class is first used, before any native method can be called.
        // If loading fails, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("droiddeckwayland");
    }

    /**
     * Only static members are used; the class is never instantiated.
     */
    private WaylandCompositor() {
    }

    /**
     * Listen for the first frame presented by the compositor.
     */
    public static void setFirstFrameListener(Runnable listener) {
        firstFrameListener = listener;
    }

    public static synchronized void clearFirstFrameListener(Runnable listener) {
        // The listener is cleared only if it is still the one passed in. A stale owner therefore
        // can't remove a listener that a newer caller has installed.
        if (firstFrameListener == listener) {
            firstFrameListener = null;
        }
    }

    static void onFirstFramePresented() {
        // The volatile field is read once into a local. A clear racing with this call can then
        // only skip the callback, never cause a null dereference.
        Runnable listener = firstFrameListener;
        if (listener != null) listener.run();
    }

    public static void setGameListener(GameListener listener) {
        gameListener = listener;
    }

    /**
     * Same compare-and-clear rule as clearFirstFrameListener.
     */
    public static synchronized void clearGameListener(GameListener listener) {
        if (gameListener == listener) {
            gameListener = null;
        }
    }

    /** Called from native when a game surface appears. */
    static void onGameSurface(String appId, String title) {
        GameListener listener = gameListener;
        if (listener != null) listener.onGameSurface(appId, title);
    }

    public static long gameFrameCount() {
        return gameFrames;
    }

    /**
     * Smoothed frame interval in milliseconds, or the time since the last frame
     * if that is longer; -1 if no frame has been seen yet.
     */
    public static long recentFrameIntervalMs() {
        long last = lastFrameNanos;
        if (last == 0L) return -1L;
        // Once frames stop, the time since the last frame wins, so the value keeps growing. With
        // an average of 16 ms and a last frame 500 ms ago, this returns 500.
        long liveAge = Math.max(frameIntervalNanos, System.nanoTime() - last);
        return liveAge / 1_000_000L;
    }

    /** Called from native on each frame of the game surface. */
    static void onGameFrame() {
        long now = System.nanoTime();
        // On the first frame there is no previous timestamp. Only the timestamp and the count are
        // updated; the average starts from the second frame's interval.
        long previous = lastFrameNanos;
        lastFrameNanos = now;
        gameFrames++;
        if (previous != 0L) {
            // With an average of 16 ms and a new delta of 32 ms, the result is (16*3 + 32)/4 = 20
            // ms. A zero average is seeded directly with the first delta.
            long delta = now - previous;
            // Exponential moving average with weight 1/4 for the newest interval.
            frameIntervalNanos = frameIntervalNanos == 0L
                    ? delta
                    : ((frameIntervalNanos * 3L) + delta) / 4L;
        }
        GameListener listener = gameListener;
        if (listener != null) listener.onGameFrame();
    }

    public interface GameListener {
        void onGameSurface(String appId, String title);
        void onGameFrame();
        default void onGameProgram(int program, String role) {}
    }

    static void onGameProgram(int program, String role) {
        GameListener listener = gameListener;
        if (listener != null) {
            // Listeners never see a null role; it is replaced with the empty string.
            listener.onGameProgram(program, role == null ? "" : role);
        }
    }

    public static void setPointerLockListener(PointerLockListener listener) {
        pointerLockListener = listener;
    }

    public static void clearPointerLockListener(PointerLockListener listener) {
        // Compare-and-clear, so only the current owner removes itself.
        if (pointerLockListener == listener) {
            pointerLockListener = null;
        }
    }

    static void onPointerLock(boolean active, int surfaceX, int surfaceY) {
        PointerLockListener listener = pointerLockListener;
        if (listener != null) listener.onPointerLock(active, surfaceX, surfaceY);
    }

    public interface PointerLockListener {
        void onPointerLock(boolean active, int surfaceX, int surfaceY);
    }

    public interface ClipboardListener {
        void onGuestClipboardText(String text);
    }

    public static void setClipboardListener(ClipboardListener listener) {
        clipboardListener = listener;
    }

    /**
     * Lets an owner check whether it is still the registered listener before acting on a callback.
     */
    public static boolean isClipboardListener(ClipboardListener listener) {
        return clipboardListener == listener;
    }

    public static void clearClipboardListener(ClipboardListener listener) {
        if (clipboardListener == listener) {
            clipboardListener = null;
        }
    }

    /** Called from native when the guest writes the clipboard (UTF-8 bytes). */
    static void onClipboardText(byte[] text) {
        ClipboardListener listener = clipboardListener;
        // A null byte array is dropped and never reaches the listener. The bytes are decoded as
        // UTF-8 here.
        if (listener != null && text != null) {
            listener.onGuestClipboardText(new String(text, StandardCharsets.UTF_8));
        }
    }

    /**
     * Receives text-input batches from the guest's focused text client.
     */
    public interface TextInputListener {
        /**
         * @param preedit true for the composition string, false for committed text.
         */
        void onTextInput(boolean preedit, String text, int replaceBefore,
                int replaceAfter, int cursorBegin, int cursorEnd);
    }

    public static void setTextInputListener(TextInputListener listener) {
        textInputListener = listener;
    }

    /** Called from native on a text-input batch. */
    static void onTextInput(boolean preedit, String text, int replaceBefore,
                            int replaceAfter, int cursorBegin, int cursorEnd) {
        TextInputListener listener = textInputListener;
        if (listener != null) {
            listener.onTextInput(preedit, text, replaceBefore, replaceAfter,
                    cursorBegin, cursorEnd);
        }
    }

    private static byte[] utf8(String text) {
        // Null maps to an empty array, so native code always receives a non-null array.
        // setClipboardText(null) therefore sends empty clipboard text.
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Host clipboard text to the guest selection.
     */
    public static void setClipboardText(String text) {
        nativeSetClipboardText(utf8(text));
    }

    /**
     * Commits text to the guest's focused text client; empty text is ignored.
     */
    public static void textInputCommit(String text) {
        // Null is dropped too, so the native commit never receives an empty array.
        if (text == null || text.isEmpty()) return;
        nativeTextInputCommit(utf8(text));
    }

    /**
     * Sends a composition string to the guest with the caret at {@code cursor}.
     */
    public static void textInputPreedit(String text, int cursor) {
        // Begin and end are both set to the cursor, which collapses the caret with no selected
        // range. Null text sends an empty composition string.
        nativeTextInputPreedit(utf8(text), cursor, cursor);
    }

    /**
     * Deletes text around the caret in the guest's focused text client.
     */
    public static void textInputDelete(int before, int after) {
        nativeTextInputDelete(before, after);
    }

    public static void setSessionLogFile(File file) {
        sessionLogFile = file;
    }

    public static File currentLogFile() {
        return sessionLogFile;
    }

    /** Relative pointer motion in whole pixels, sent in 1/256 pixel units. */
    public static void sendPointerDelta(int dx, int dy) {
        // A zero-motion call sends no event.
        if (dx == 0 && dy == 0) {
            return;
        }
        // Scaling to 1/256 units overflows int once |dx| or |dy| exceeds about 8.3 million pixels.
        // Type 6 is the same code the fractional overload sends.
        nativeSendSceneInput(6, dx * 256, dy * 256);
    }

    /**
     * Relative pointer motion in fractional pixels; the remainder below 1/256
     * pixel is carried over to the next call.
     */
    public static void sendPointerDelta(float dx, float dy) {
        // Remainders are kept in 1/256 units. Floor leaves each axis pending in [0, 1), so
        // negative motion rounds toward negative infinity. For example, dx = 0.01 adds 2.56 and
        // sends 2, keeping 0.56; another 0.01 makes 3.12, sends 3 and keeps 0.12. dx = -0.001
        // makes -0.256, sends -1 and keeps 0.744.
        float totalX = pendingDeltaX += dx * 256.0F;
        pendingDeltaY += dy * 256.0F;
        int stepX = (int) Math.floor(totalX);
        int stepY = (int) Math.floor(pendingDeltaY);
        // Nothing is sent until at least one axis has built up a whole 1/256 unit. The fraction
        // stays pending for later calls.
        if (stepX == 0 && stepY == 0) {
            return;
        }
        // Only the whole units just sent are subtracted, so the fraction is never lost.
        pendingDeltaX -= (float) stepX;
        pendingDeltaY -= (float) stepY;
        nativeSendSceneInput(6, stepX, stepY);
    }

    private static volatile OverlayPlanesListener overlayPlanesListener;
    private static volatile RefreshTargetListener refreshTargetListener;
    private static volatile ContentRateListener contentRateListener;
    private static volatile TextInputFallbackListener textInputFallbackListener;

    /** How many overlay planes the guest's presentation wants. */
    public interface OverlayPlanesListener {
        void onOverlayPlanes(int planes);
    }

    /** The refresh rate the compositor is pacing towards. */
    public interface RefreshTargetListener {
        void onRefreshTarget(float hz);
    }

    /** The rate at which the game produces new content. */
    public interface ContentRateListener {
        void onContentRate(float rate);
    }

    /**
     * Text the guest could not take through text-input, handed to the host to deliver some other
     * way. Returns whether the listener took [token]; it answers later through
     * {@link #completeTextInputFallback}.
     */
    public interface TextInputFallbackListener {
        boolean onTextInputFallback(String text, int token);
    }

    public static void setOverlayPlanesListener(OverlayPlanesListener listener) {
        overlayPlanesListener = listener;
    }

    public static void setRefreshTargetListener(RefreshTargetListener listener) {
        refreshTargetListener = listener;
    }

    public static void setContentRateListener(ContentRateListener listener) {
        contentRateListener = listener;
    }

    public static void setTextInputFallbackListener(TextInputFallbackListener listener) {
        textInputFallbackListener = listener;
    }

    public static boolean isTextInputFallbackListener(TextInputFallbackListener listener) {
        return textInputFallbackListener == listener;
    }

    /** Clears the listener only while it is still [listener], so a newer one stays. */
    public static synchronized void clearTextInputFallbackListener(TextInputFallbackListener listener) {
        if (textInputFallbackListener == listener) {
            textInputFallbackListener = null;
        }
    }

    /** Called from native when the guest asks for overlay planes. */
    static void onOverlayPlanes(int planes) {
        OverlayPlanesListener listener = overlayPlanesListener;
        if (listener != null) {
            listener.onOverlayPlanes(planes);
        }
    }

    /** Called from native when the pacing target changes. */
    static void onRefreshTarget(float hz) {
        RefreshTargetListener listener = refreshTargetListener;
        if (listener != null) {
            listener.onRefreshTarget(hz);
        }
    }

    /** Called from native when the game's content rate changes. */
    static void onContentRate(float rate) {
        ContentRateListener listener = contentRateListener;
        if (listener != null) {
            listener.onContentRate(rate);
        }
    }

    /** Called from native with text the guest's client did not take; without a listener it is not delivered. */
    static boolean onTextInputFallback(byte[] text, int token) {
        TextInputFallbackListener listener = textInputFallbackListener;
        return listener != null && text != null
                && listener.onTextInputFallback(new String(text, StandardCharsets.UTF_8), token);
    }

    /** Answers a fallback [token] with a TextDelivery result code. */
    public static void completeTextInputFallback(int token, int result) {
        nativeCompleteTextInputFallback(token, result);
    }

    /** Commits [text] to the focused field and then presses Enter. */
    public static void textInputCommitAndSubmit(String text) {
        textInputCommit(text);
        nativeSendKeyOrdered(KEY_ENTER, 1);
        nativeSendKeyOrdered(KEY_ENTER, 0);
    }

    /** Linux KEY_ENTER. */
    private static final int KEY_ENTER = 28;

    /** The compositor's fatal display error, or "" when there is none. */
    public static String compositorFault() {
        String fault = nativeCompositorFault();
        return fault == null ? "" : fault;
    }

    /** The Vulkan driver the compositor loaded for the display, or "" before it loaded one. */
    public static String displayDriver() {
        String driver = nativeDisplayDriver();
        return driver == null ? "" : driver;
    }

    /** A key press (true) or release (false), delivered in order with the other ordered keys. */
    public static void nativeSendKeyOrdered(int keycode, boolean down) {
        nativeSendKeyOrdered(keycode, down ? 1 : 0);
    }

    public static native void nativeSendKeyOrdered(int keycode, int state);

    public static native void nativeSendButton(int button, boolean down);

    public static native void nativeSendPen(int x, int y, int pressure);

    public static native void nativeSelectGameField(boolean copy);

    public static native void nativeSetZoom(float zoom);

    public static native void nativeSetCursorComposite(boolean composite);

    public static native void nativeSetMirrorCapture(boolean held);

    /** Fills [size] with the output's width and height; false before there is an output. */
    public static native boolean nativeOutputSize(int[] size);

    /** The refresh rates the panel may switch between; empty leaves the rate alone. */
    public static native void nativeSetPanelRates(int[] rates);

    public static native boolean frameWorkerProbeEnabled();

    public static native boolean frameWorkerProbeGrant(int owner, int pid, long expires, String binary,
            long device, long inode, long startTicks);

    public static native void frameWorkerProbeRevoke(int owner, int pid);

    private static native void nativeCompleteTextInputFallback(int token, int result);

    private static native String nativeCompositorFault();

    private static native String nativeDisplayDriver();

    public static native int nativeCompositorTid();

    public static native boolean nativeCursorInputPos(int[] position);

    public static native int nativeCursorSerial();

    public static native int nativeCursorSnapshot(int[] buffer);

    public static native boolean nativeFocusTakesTouch();

    public static native String nativeFrameGenCapsReason();

    public static native int nativeFrameGenProblem();

    public static native float[] nativeFrameGenStats();

    public static native boolean nativeGamePictureRect(float[] rect);

    public static native void nativeHdrEnvSample(int kind, float value, int arg1, int arg2);

    public static native int nativeHdrGateState();

    public static native int nativeHdrLastFrameAgeMs();

    public static native void nativeHdrNoteHeadroomRequest(float headroom);

    public static native boolean nativeHdrOnScreen();

    public static native boolean nativeHdrOutput();

    public static native float nativeHdrScreenHeadroom();

    public static native String nativeHdrScreenHeadroomWhy();

    public static native void nativeHdrSdrRatioSample(float ratio, boolean valid);

    public static native void nativeHdrSessionEnd();

    public static native int nativeHdrState();

    public static native boolean nativeHdrToneMappedOnScreen();

    public static native long nativeHudFrameTimes(float[] frameTimes);

    public static native void nativeLog(String tag, String message);

    public static native void nativeLogColor(String message);

    public static native void nativeLogDisplay(String message);

    public static native void nativeLogPerf(String message);

    public static native void nativePublishSpatial(ByteBuffer buffer);

    public static native int nativeRaisePriority(int tid, int priority);

    public static native void nativeResetFirstFrame();

    public static native void nativeResizeOutput(int width, int height);

    public static native void nativeSendKey(int keycode, int state);

    public static native void nativeSendPointer(int type, int x, int y);

    public static native void nativeSendSceneInput(int type, int x, int y);

    public static native void nativeSendTouch(int action, int id, int x, int y);

    public static native void nativeSetCardboard(boolean enabled, int mode, float value1, float value2, float value3,
            float value4, float value5, float value6, float value7, float value8, boolean flag, float scale);

    public static native void nativeSetCardboardPose(float[] pose, boolean valid);

    public static native void nativeSetCardboardPoseFile(String path);

    public static native void nativeSetCardboardSpatialPose(float[] headPose, float[] spatialPose, boolean valid);

    public static native void nativeSetCas(boolean enabled, int strength);

    private static native void nativeSetClipboardText(byte[] text);

    public static native void nativeSetDdFgTuning(int value1, int value2);

    public static native void nativeSetDeband(boolean enabled, int strength);

    public static native void nativeSetFpsLimit(int fps);

    public static native void nativeSetFrameGenArmed(boolean armed, int multiplier, int target);

    public static native void nativeSetFrameGenEngine(int engine);

    public static native void nativeSetFrameGenTuning(float value1, float value2);

    public static native void nativeSetGpuTurbo(boolean enabled);

    public static native void nativeSetHdr(boolean enabled);

    public static native void nativeSetHdrDisplay(int displayId, String name, String formats, boolean hdr10, float maxLuminance,
            float maxAverageLuminance, float minLuminance, boolean ratioAvailable, float ratio, int sdkInt);

    public static native void nativeSetHdrHighestRatio(float ratio);

    public static native void nativeSetHdrOutput(boolean enabled);

    public static native void nativeSetHdrRequest(int mode, String reason, boolean flag1, boolean flag2);

    public static native void nativeSetHdrSdrWhite(float nits);

    public static native void nativeSetHideShell(boolean hide);

    public static native void nativeSetLayerFrameRate(float rate);

    public static native void nativeSetLookName(String name);

    public static native void nativeSetLsfgCachePath(String path);

    public static native void nativeSetNoRenderNode(boolean noRenderNode);

    public static native void nativeSetOutputRefreshRate(float rate);

    public static native void nativeSetOutputSize(int width, int height);

    public static native void nativeSetRenderOnCommit(boolean enabled);

    public static native void nativeSetScaleMode(int mode, int value);

    public static native void nativeSetScreenEffects(float aa, float value2, float value3, float value4,
            boolean toon, boolean crt, boolean ntsc, boolean hdr);

    public static native boolean nativeSetSpatialFile(String path);

    public static native void nativeSetSurface(Surface surface);

    public static native void nativeSetUbwc(boolean enabled);

    public static native void nativeSetUpscaleSharpness(int sharpness);

    public static native void nativeSetUpscaler(int upscaler);

    public static native void nativeSetZeroCopy(boolean enabled);

    public static native void nativeStart(String xdgRuntimeDir);

    public static native void nativeStartWithSurface(Surface surface, String shellPath, String command, String label, String xdgRuntimeDir);

    public static native void nativeStreamFrame(HardwareBuffer buffer);

    public static native int nativeStreamFrames();

    public static native void nativeStreamMode(boolean enabled);

    private static native void nativeTextInputCommit(byte[] text);

    private static native void nativeTextInputDelete(int before, int after);

    private static native void nativeTextInputPreedit(byte[] text, int cursorBegin, int cursorEnd);

    public static native void nativeVsync(long frameTimeNanos);

    public static native boolean nativeWaitSurface(int timeoutMs);

    public static native int nativeZeroCopyFrames();

    public static native int nativeZeroCopyLastFrameAgeMs();
}
