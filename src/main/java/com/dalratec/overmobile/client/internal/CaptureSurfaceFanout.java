package com.dalratec.overmobile.client.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Copies the one capture surface to several output surfaces, each scaled to its own size and
 * paced by its own FrameCadence. Every method runs on the handler's thread, which also receives
 * the captured frames.
 */
final class CaptureSurfaceFanout implements AutoCloseable {
    interface Listener {
        void onCaptureError();

        void onOutputError(Object owner);
    }

    private static final class Output {
        final Surface surface;
        final Rect bounds;
        final FrameCadence cadence;

        Output(Surface surface, int width, int height, int fps) {
            this.surface = surface;
            this.bounds = new Rect(0, 0, width, height);
            this.cadence = new FrameCadence(fps);
        }
    }

    private final Listener listener;
    private final ImageReader input;
    private final Map<Object, Output> outputs = new IdentityHashMap<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap frame;
    private boolean closed;

    CaptureSurfaceFanout(int width, int height, Handler handler, Listener listener) {
        this.listener = listener;
        // Two buffers let acquireLatestImage drop a stale frame while one is being copied.
        input = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        input.setOnImageAvailableListener(reader -> onFrame(), handler);
    }

    Surface inputSurface() {
        return input.getSurface();
    }

    void add(Object owner, Surface surface, int width, int height, int fps) {
        if (surface == null) throw new IllegalArgumentException("output surface unavailable");
        outputs.put(owner, new Output(surface, width, height, Math.max(1, Math.min(60, fps))));
    }

    void remove(Object owner) {
        outputs.remove(owner);
    }

    /**
     * The capture surface stays the same, so the display keeps drawing into it; frames are scaled
     * from whatever size they arrive in.
     */
    void resizeInput(int width, int height) {
    }

    private void onFrame() {
        Image image = null;
        try {
            image = input.acquireLatestImage();
            if (image == null || closed) return;
            long now = SystemClock.elapsedRealtimeNanos();
            ArrayList<Map.Entry<Object, Output>> due = new ArrayList<>();
            for (Map.Entry<Object, Output> entry : outputs.entrySet()) {
                if (entry.getValue().cadence.accept(now)) due.add(entry);
            }
            if (due.isEmpty()) return;
            Rect source = copy(image);
            if (source == null) return;
            for (Map.Entry<Object, Output> entry : due) {
                Output output = entry.getValue();
                try {
                    Canvas canvas = output.surface.lockCanvas(null);
                    try {
                        canvas.drawBitmap(frame, source, output.bounds, paint);
                    } finally {
                        output.surface.unlockCanvasAndPost(canvas);
                    }
                } catch (Exception error) {
                    // A failed output is dropped before it is reported, so it fails once.
                    outputs.remove(entry.getKey());
                    listener.onOutputError(entry.getKey());
                }
            }
        } catch (Exception error) {
            if (!closed) listener.onCaptureError();
        } finally {
            if (image != null) image.close();
        }
    }

    /**
     * Copies the RGBA plane into the reused bitmap; rows may be padded, so the bitmap is as wide
     * as the row stride and the returned rect crops the padding.
     */
    private Rect copy(Image image) {
        Image.Plane[] planes = image.getPlanes();
        if (planes == null || planes.length == 0) return null;
        Image.Plane plane = planes[0];
        int width = image.getWidth();
        int height = image.getHeight();
        int paddedWidth = Math.max(width, plane.getRowStride() / Math.max(1, plane.getPixelStride()));
        if (frame == null || frame.getWidth() != paddedWidth || frame.getHeight() != height) {
            if (frame != null) frame.recycle();
            frame = Bitmap.createBitmap(paddedWidth, height, Bitmap.Config.ARGB_8888);
        }
        ((Buffer) plane.getBuffer()).rewind();
        frame.copyPixelsFromBuffer(plane.getBuffer());
        return new Rect(0, 0, width, height);
    }

    @Override
    public void close() {
        closed = true;
        outputs.clear();
        input.setOnImageAvailableListener(null, null);
        input.close();
        if (frame != null) {
            frame.recycle();
            frame = null;
        }
    }
}
