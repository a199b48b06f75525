/*
 * Stand-in for the phone's screen projection, which Robolectric does not provide: MediaProjection
 * (with the system's consent result), its VirtualDisplay and the screen content that Android
 * would mirror into the display's surface. A test names these shadows in its @Config; the
 * "screen" then paints a changing colour into the surface ten times a second until the display
 * is released, and stopping the projection runs the registered onStop callbacks.
 */
package standin.device;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Shadows giving a test a projection and a virtual display whose surface a daemon thread paints
 * until release.
 */
public final class ScreenProjectionStandIn {
    private ScreenProjectionStandIn() {
    }

    @Implements(MediaProjectionManager.class)
    public static class ShadowProjectionManager {
        @RealObject private MediaProjectionManager realObject;

        /** Any consent result gives a projection, as a granted system dialog would. */
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            // Android returns null unless resultCode is RESULT_OK and resultData is non-null; this
            // stub checks neither.
            return ReflectionHelpers.callConstructor(MediaProjection.class,
                    ClassParameter.from(Context.class, ReflectionHelpers.getField(realObject, "mContext")),
                    ClassParameter.from(IMediaProjection.class, null));
        }
    }

    @Implements(MediaProjection.class)
    public static class ShadowProjection {
        private final List<MediaProjection.Callback> callbacks = new ArrayList<>();
        private boolean stopped;

        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displays) {
        }

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
            // The handler is ignored: onStop runs on the thread that calls stop, not through the
            // handler as in Android.
            synchronized (callbacks) {
                callbacks.add(callback);
            }
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi,
                int flags, Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // Name, size, dpi, flags and the display callback are ignored, and no registered
            // callback is required first, unlike Android 14 for apps targeting it.
            VirtualDisplay display = ReflectionHelpers.callConstructor(VirtualDisplay.class,
                    ClassParameter.from(DisplayManagerGlobal.class, null),
                    ClassParameter.from(Display.class, null),
                    ClassParameter.from(IVirtualDisplayCallback.class, null),
                    ClassParameter.from(Surface.class, surface));
            ShadowDisplay screen = Shadow.extract(display);
            screen.mirror(surface);
            return display;
        }

        @Implementation
        protected void stop() {
            List<MediaProjection.Callback> registered;
            synchronized (callbacks) {
                if (stopped) return;
                stopped = true;
                registered = new ArrayList<>(callbacks);
            }
            for (MediaProjection.Callback callback : registered) callback.onStop();
        }
    }

    @Implements(VirtualDisplay.class)
    public static class ShadowDisplay {
        private volatile Surface surface;
        private volatile boolean released;

        @Implementation
        protected void __constructor__(DisplayManagerGlobal global, Display display,
                IVirtualDisplayCallback token, Surface target) {
        }

        void mirror(Surface target) {
            surface = target;
            Thread screen = new Thread(() -> {
                int frame = 0;
                while (!released) {
                    try {
                        Canvas canvas = surface.lockCanvas(null);
                        canvas.drawColor(Color.rgb(frame * 40 % 256, 90, 160));
                        surface.unlockCanvasAndPost(canvas);
                        frame++;
                        Thread.sleep(100L);
                    } catch (Exception stop) {
                        return;
                    }
                }
            }, "stand-in-screen");
            screen.setDaemon(true);
            screen.start();
        }

        @Implementation
        protected Surface getSurface() {
            return surface;
        }

        @Implementation
        protected void resize(int width, int height, int densityDpi) {
        }

        @Implementation
        protected void release() {
            released = true;
        }
    }
}
