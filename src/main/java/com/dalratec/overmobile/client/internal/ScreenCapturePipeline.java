/*
 * Mirrors a MediaProjection into a virtual display whose surface is fanned out to a downscaled
 * RGBA preview reader and to one H.264 encoder per capture profile. Preview frames become JPEGs
 * for Listener, and encoder access units go to each consumer's VideoListener. start() creates a
 * capture thread that owns the pipeline state (streams, demands, fanout, preview reader, source
 * size) and an encoder drain thread. Public methods post work to the capture handler instead of
 * touching that state directly. Each consumer is mapped to one profile, consumers on equal
 * profiles share one Stream, and a stream is torn down when its last subscriber leaves or its
 * encoder fails.
 */
package com.dalratec.overmobile.client.internal;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Call order is construct, start(), then video and resize calls; close() may come from any thread
 * and runs its teardown once.
 */
final class ScreenCapturePipeline implements AutoCloseable {
    /**
     * Session-level callbacks; onCaptureStopped fires when the projection's onStop arrives before
     * close() has begun.
     */
    interface Listener {
        void onCaptureSizeChanged(int width, int height);
        void onPreviewJpeg(byte[] jpeg, int width, int height, long capturedAtEpochMillis);
        void onCaptureStopped(String reason);
        void onCaptureError(String reason);
    }

    /**
     * Per-consumer video callbacks; onIdle is raised by the idle pulse on the capture thread, and
     * onError by a failed stream or a rejected setVideo.
     */
    interface VideoListener {
        void onAccessUnit(byte[] bytes, boolean keyFrame, long capturedAtEpochMillis, String encoderName);
        void onIdle(long capturedAtEpochMillis);
        void onError(String reason);
    }

    /**
     * Longest preview edge in pixels; larger sources are scaled down by fitLongEdge, and smaller
     * ones are never enlarged.
     */
    private static final int PREVIEW_LONG_EDGE = 1280;
    private static final long VIDEO_IDLE_NOTICE_INTERVAL_MS = 2_000L;
    /**
     * Identity sentinel used as the preview's owner key in the fanout, kept apart from the
     * CaptureProfile keys used by video outputs.
     */
    private static final Object PREVIEW = new Object();

    private static final class Subscriber {
        final VideoListener listener;
        /**
         * Volatile because it is cleared on the encoder delivery path and read by the idle pulse
         * on the capture thread.
         */
        volatile boolean waitingForKeyFrame = true;

        Subscriber(VideoListener listener) {
            this.listener = listener;
        }
    }

    /**
     * One encoder per profile; delivery is an immutable snapshot rebuilt after every subscriber
     * change, so the encoder callback can iterate it without locking while the capture thread
     * edits subscribers.
     */
    private static final class Stream {
        final CaptureProfile profile;
        final Map<Object, Subscriber> subscribers = new IdentityHashMap<>();
        volatile List<Subscriber> delivery = Collections.emptyList();
        H264ScreenEncoder encoder;
        volatile boolean active;
        volatile boolean outputSeen;
        volatile long lastIdleNotice;

        Stream(CaptureProfile profile) {
            this.profile = profile;
        }
    }

    static final class VideoRequest {
        final Object consumer;
        final CaptureProfile profile;
        final VideoListener listener;

        VideoRequest(Object consumer, CaptureProfile profile, VideoListener listener) {
            this.consumer = consumer;
            this.profile = profile;
            this.listener = listener;
        }
    }

    private final MediaProjection projection;
    private final int densityDpi;
    private final Listener listener;
    /**
     * Keyed by the profile's equals/hashCode, so equal profiles requested by different consumers
     * share one stream and encoder.
     */
    private final Map<CaptureProfile, Stream> streams = new LinkedHashMap<>();
    /**
     * Consumer identity to its current profile; a consumer is attached to at most one stream at a
     * time.
     */
    private final Map<Object, CaptureProfile> demands = new IdentityHashMap<>();
    /**
     * closeRequested lets exactly one caller run the teardown; stopped releases any later closers
     * once it finishes.
     */
    private final AtomicBoolean closeRequested = new AtomicBoolean();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private int sourceWidth;
    private int sourceHeight;

    private HandlerThread captureThread;
    private Handler captureHandler;
    private HandlerThread encoderThread;
    private Handler encoderHandler;
    private CaptureSurfaceFanout fanout;
    private ImageReader previewReader;
    private VirtualDisplay virtualDisplay;
    private volatile boolean closed;

    ScreenCapturePipeline(
        MediaProjection projection,
        int width,
        int height,
        int densityDpi,
        Listener listener
    ) {
        this.projection = projection;
        // Dimensions are clamped to at least 2 and density to at least 120, so fitLongEdge never
        // divides by zero on constructor input.
        this.sourceWidth = Math.max(2, width);
        this.sourceHeight = Math.max(2, height);
        this.densityDpi = Math.max(120, densityDpi);
        this.listener = listener;
    }

    /**
     * Calling it again, or after close, does nothing. Setup runs on the capture thread while the
     * caller blocks, and any failure closes the whole pipeline before the exception is rethrown.
     */
    void start() throws Exception {
        if (closed || captureThread != null) {
            return;
        }
        captureThread = new HandlerThread("overview-mobile-capture");
        captureThread.start();
        captureHandler = new Handler(captureThread.getLooper());
        encoderThread = new HandlerThread("overview-mobile-codec-drain");
        encoderThread.start();
        encoderHandler = new Handler(encoderThread.getLooper());

        // Runnable cannot throw checked exceptions, so the setup failure is carried out through
        // this reference.
        AtomicReference<Exception> failure = new AtomicReference<>();
        onCaptureThreadAndWait(() -> {
            try {
                // For a 2400x1080 source the scale is 1280/2400 ≈ 0.533, giving a 1280x576
                // preview.
                final int[] preview = fitLongEdge(sourceWidth, sourceHeight, PREVIEW_LONG_EDGE);
                // Two buffers let acquireLatestImage drop a stale frame instead of stalling the
                // producer.
                previewReader = ImageReader.newInstance(preview[0], preview[1], PixelFormat.RGBA_8888, 2);
                previewReader.setOnImageAvailableListener(this::onPreviewImage, captureHandler);
                fanout = new CaptureSurfaceFanout(
                    sourceWidth,
                    sourceHeight,
                    captureHandler,
                    new CaptureSurfaceFanout.Listener() {
                        @Override public void onCaptureError() {
                            if (!closed) {
                                listener.onCaptureError("화면 캡처 전송이 실패했습니다.");
                            }
                        }

                        @Override public void onOutputError(Object owner) {
                            if (owner == PREVIEW) {
                                listener.onCaptureError("미리보기 캡처 전송이 실패했습니다.");
                            } else {
                                // Every non-preview owner was registered as a CaptureProfile, so
                                // only that stream fails and the others keep running.
                                failStream(
                                    (CaptureProfile) owner,
                                    "이 Control의 영상 전송이 실패했습니다."
                                );
                            }
                        }
                    }
                );
                fanout.add(PREVIEW, previewReader.getSurface(), preview[0], preview[1], 1);
                // Registered on the capture handler, so resize and stop events run on the same
                // thread that owns the state.
                projection.registerCallback(new MediaProjection.Callback() {
                    @Override public void onCapturedContentResize(int width, int height) {
                        resizeCapture(width, height);
                    }

                    @Override public void onStop() {
                        if (!closed) {
                            listener.onCaptureStopped("Android가 화면 공유 세션을 종료했습니다.");
                            // Running on the capture thread, close() performs its teardown inline
                            // rather than posting and waiting on itself.
                            close();
                        }
                    }
                }, captureHandler);
                virtualDisplay = projection.createVirtualDisplay(
                    "OverView-Mobile-Client",
                    sourceWidth,
                    sourceHeight,
                    densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    fanout.inputSurface(),
                    null,
                    captureHandler
                );
                if (virtualDisplay == null) {
                    throw new IllegalStateException("virtual display unavailable");
                }
                // Starts the idle pulse, which reschedules itself every 250 ms until closed.
                captureHandler.postDelayed(idlePulse, 250L);
            } catch (Exception e) {
                failure.set(e);
            }
        });
        // close() releases the threads and anything partly created before the failure is rethrown
        // to the caller.
        if (failure.get() != null) {
            close();
            throw failure.get();
        }
    }

    void resize(int width, int height) {
        Handler handler = captureHandler;
        if (closed || handler == null) {
            return;
        }
        handler.post(() -> resizeCapture(width, height));
    }

    /**
     * Ignores sizes below 2 and the size already in use. The fanout input is resized before the
     * display, then the preview output is swapped for a reader fitted to the new aspect.
     */
    private void resizeCapture(int width, int height) {
        if (closed || virtualDisplay == null || width < 2 || height < 2
                || (width == sourceWidth && height == sourceHeight)) {
            return;
        }
        ImageReader replacement = null;
        try {
            final int[] preview = fitLongEdge(width, height, PREVIEW_LONG_EDGE);
            replacement = ImageReader.newInstance(preview[0], preview[1], PixelFormat.RGBA_8888, 2);
            replacement.setOnImageAvailableListener(this::onPreviewImage, captureHandler);
            fanout.resizeInput(width, height);
            virtualDisplay.resize(width, height, densityDpi);
            fanout.remove(PREVIEW);
            fanout.add(PREVIEW, replacement.getSurface(), preview[0], preview[1], 1);
            ImageReader old = previewReader;
            previewReader = replacement;
            // Cleared once ownership has passed to previewReader, so the finally block cannot
            // close the live reader.
            replacement = null;
            if (old != null) {
                old.close();
            }
            // Recorded only after every step succeeds, so a failed resize leaves the old size and
            // a retry with the same size is not skipped.
            sourceWidth = width;
            sourceHeight = height;
            listener.onCaptureSizeChanged(width, height);
        } catch (Exception e) {
            listener.onCaptureError("회전된 화면의 캡처 크기를 적용하지 못했습니다.");
        } finally {
            // Only a reader that never became the preview reader is released here.
            if (replacement != null) {
                replacement.close();
            }
        }
    }

    /**
     * A one-request replaceVideos that is always current; on failure the consumer hears it through
     * its own listener, and any stream it already had is left in place.
     */
    void setVideo(Object consumer, CaptureProfile profile, VideoListener listener) {
        replaceVideos(
            Collections.singletonList(new VideoRequest(consumer, profile, listener)),
            () -> true,
            ready -> {
                if (!ready) {
                    listener.onError("요청한 프로필의 영상 인코더를 시작할 수 없습니다. 기존 영상은 유지됩니다.");
                }
            }
        );
    }

    /**
     * Two phases on the capture thread. First, encoders are built for profiles not yet streaming;
     * if any fails, or stillCurrent returns false, only those new streams are rolled back. Second,
     * consumers are rewired and streams left without subscribers are closed. result may run on the
     * caller's thread when the pipeline is already closed.
     */
    void replaceVideos(
        List<VideoRequest> requests,
        BooleanSupplier stillCurrent,
        Consumer<Boolean> result
    ) {
        Handler handler = captureHandler;
        if (closed || handler == null) {
            result.accept(false);
            return;
        }
        handler.post(() -> {
            if (closed) {
                result.accept(false);
                return;
            }
            List<Stream> created = new ArrayList<>();
            try {
                for (VideoRequest request : requests) {
                    CaptureProfile profile = request.profile;
                    // Existing streams are reused; a profile repeated in the list is built once,
                    // because the first pass puts it into streams.
                    if (streams.containsKey(profile)) {
                        continue;
                    }
                    Stream stream = new Stream(profile);
                    created.add(stream);
                    try {
                        stream.encoder = new H264ScreenEncoder(
                            profile.width, profile.height, profile.fps, profile.bitrateBps, encoderHandler,
                            new H264ScreenEncoder.Listener() {
                                @Override public void onAccessUnit(byte[] bytes, boolean keyFrame, long presentationUs) {
                                    // Output arriving before activation or after teardown is
                                    // dropped.
                                    if (closed || !stream.active) {
                                        return;
                                    }
                                    stream.outputSeen = true;
                                    stream.lastIdleNotice = SystemClock.elapsedRealtime();
                                    // Map the monotonic presentation time onto wall-clock time.
                                    long epochMillis = presentationUs > 0L
                                        ? System.currentTimeMillis() - SystemClock.elapsedRealtime() + presentationUs / 1_000L
                                        : System.currentTimeMillis();
                                    for (Subscriber subscriber : stream.delivery) {
                                        // New subscribers start receiving at the next key frame.
                                        if (subscriber.waitingForKeyFrame && !keyFrame) {
                                            continue;
                                        }
                                        subscriber.waitingForKeyFrame = false;
                                        subscriber.listener.onAccessUnit(bytes, keyFrame, epochMillis, stream.encoder.encoderName());
                                    }
                                }

                                @Override public void onEncoderError(String reason) {
                                    // Hops to the capture thread because failStream edits
                                    // capture-thread state; the identity check skips a stream
                                    // already removed or replaced for this profile.
                                    captureHandler.post(() -> {
                                        if (!closed && streams.get(profile) == stream) {
                                            failStream(profile, "이 프로필의 H.264 인코더를 사용할 수 없습니다.");
                                        }
                                    });
                                }
                            }
                        );
                        stream.encoder.start();
                        fanout.add(profile, stream.encoder.inputSurface(), profile.width, profile.height, profile.fps);
                        streams.put(profile, stream);
                        // Set last, so nothing is delivered before the stream is registered and
                        // its surface is attached.
                        stream.active = true;
                    } catch (Exception encoderException) {
                        // Wrapping sends any per-encoder failure to the shared rollback below.
                        throw new IllegalStateException("encoder preparation failed", encoderException);
                    }
                }
                // Checked after the encoders are ready, so a superseded request discards them
                // rather than rewiring consumers.
                if (!stillCurrent.getAsBoolean()) {
                    throw new IllegalStateException("video request is no longer current");
                }
            } catch (Exception failure) {
                for (Stream stream : created) {
                    // The two-argument remove deletes the entry only while it still maps to this
                    // stream.
                    streams.remove(stream.profile, stream);
                    stream.active = false;
                    fanout.remove(stream.profile);
                    if (stream.encoder != null) {
                        stream.encoder.close();
                    }
                }
                result.accept(false);
                return;
            }

            // Every consumer is detached before any is attached. A consumer that keeps its profile
            // is re-added with a fresh Subscriber and waits for a key frame again.
            for (VideoRequest request : requests) {
                Stream old = streams.get(demands.remove(request.consumer));
                if (old != null) {
                    old.subscribers.remove(request.consumer);
                    old.delivery = Collections.unmodifiableList(new ArrayList<>(old.subscribers.values()));
                }
            }
            for (VideoRequest request : requests) {
                Stream stream = streams.get(request.profile);
                demands.put(request.consumer, request.profile);
                stream.subscribers.put(request.consumer, new Subscriber(request.listener));
                stream.delivery = Collections.unmodifiableList(new ArrayList<>(stream.subscribers.values()));
                // Asks for a key frame so newly attached subscribers do not wait for the next
                // scheduled one.
                stream.encoder.requestKeyFrame();
            }
            // Iterates a copy because streams is modified in the loop; this closes streams that
            // consumers just left.
            for (Stream stream : new ArrayList<>(streams.values())) {
                if (stream.subscribers.isEmpty()) {
                    streams.remove(stream.profile);
                    stream.active = false;
                    fanout.remove(stream.profile);
                    stream.encoder.close();
                }
            }
            result.accept(true);
        });
    }

    /**
     * Posted to the capture thread; a consumer with no demand is ignored by removeDemand.
     */
    void stopVideo(Object consumer) {
        Handler handler = captureHandler;
        if (closed || handler == null) {
            return;
        }
        handler.post(() -> {
            if (!closed) {
                removeDemand(consumer);
            }
        });
    }

    void requestKeyFrame(Object consumer) {
        Handler handler = captureHandler;
        if (closed || handler == null) {
            return;
        }
        handler.post(() -> {
            // A consumer without a demand yields a null profile, and the lookup of null returns no
            // stream.
            Stream stream = streams.get(demands.get(consumer));
            if (!closed && stream != null) {
                stream.encoder.requestKeyFrame();
            }
        });
    }

    /**
     * Detaches the consumer and closes the stream's encoder once its last subscriber is gone.
     */
    private void removeDemand(Object consumer) {
        CaptureProfile profile = demands.remove(consumer);
        Stream stream = profile == null ? null : streams.get(profile);
        if (stream == null) {
            return;
        }
        stream.subscribers.remove(consumer);
        stream.delivery = Collections.unmodifiableList(new ArrayList<>(stream.subscribers.values()));
        if (stream.subscribers.isEmpty()) {
            streams.remove(profile);
            stream.active = false;
            fanout.remove(profile);
            stream.encoder.close();
        }
    }

    /**
     * Clears delivery at once so no further units reach subscribers, drops each subscriber's
     * demand, then notifies each one with the reason.
     */
    private void failStream(CaptureProfile profile, String reason) {
        Stream stream = streams.remove(profile);
        if (stream == null) {
            return;
        }
        stream.active = false;
        stream.delivery = Collections.emptyList();
        fanout.remove(profile);
        stream.encoder.close();
        for (Map.Entry<Object, Subscriber> entry : new ArrayList<>(stream.subscribers.entrySet())) {
            demands.remove(entry.getKey());
            entry.getValue().listener.onError(reason);
        }
    }

    /**
     * Runs every 250 ms on the capture thread. A stream that has produced output but has been
     * silent for at least 2 s sends onIdle at most once per 2 s. For example, output last at
     * t=10,000 triggers notices at t=12,000 and again at 14,000, and only to subscribers that have
     * received a key frame.
     */
    private final Runnable idlePulse = new Runnable() {
        @Override public void run() {
            if (closed) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            for (Stream stream : new ArrayList<>(streams.values())) {
                if (stream.outputSeen
                        && stream.encoder.outputIdleMillis() >= VIDEO_IDLE_NOTICE_INTERVAL_MS
                        && now - stream.lastIdleNotice >= VIDEO_IDLE_NOTICE_INTERVAL_MS) {
                    stream.lastIdleNotice = now;
                    for (Subscriber subscriber : new ArrayList<>(stream.subscribers.values())) {
                        if (!subscriber.waitingForKeyFrame) {
                            subscriber.listener.onIdle(System.currentTimeMillis());
                        }
                    }
                }
            }
            // Keeps rescheduling itself; close() removes the pending callback.
            captureHandler.postDelayed(this, 250L);
        }
    };

    /**
     * Runs on the capture thread; the image is closed in finally even when closed is seen after it
     * was acquired.
     */
    private void onPreviewImage(ImageReader reader) {
        Image image = null;
        try {
            image = reader.acquireLatestImage();
            if (image == null || closed) {
                return;
            }
            byte[] jpeg = imageToJpeg(image);
            if (jpeg.length > 0) {
                listener.onPreviewJpeg(jpeg, image.getWidth(), image.getHeight(), System.currentTimeMillis());
            }
        } catch (Exception e) {
            if (!closed) {
                listener.onCaptureError("미리보기 캡처가 실패했습니다.");
            }
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }

    /**
     * Encodes plane 0 of an RGBA_8888 image at JPEG quality 68, returning an empty array when
     * there are no planes, which the caller skips.
     */
    private static byte[] imageToJpeg(Image image) {
        Image.Plane[] planes = image.getPlanes();
        if (planes == null || planes.length == 0) {
            return new byte[0];
        }
        Image.Plane plane = planes[0];
        ByteBuffer buffer = plane.getBuffer();
        int width = image.getWidth();
        int height = image.getHeight();
        // Rows may be padded; copy at the padded width and crop afterwards.
        int paddedWidth = Math.max(width, plane.getRowStride() / Math.max(1, plane.getPixelStride()));
        Bitmap padded = Bitmap.createBitmap(paddedWidth, height, Bitmap.Config.ARGB_8888);
        Bitmap cropped = null;
        try {
            ((Buffer) buffer).rewind();
            padded.copyPixelsFromBuffer(buffer);
            Bitmap source = padded;
            if (paddedWidth != width) {
                source = cropped = Bitmap.createBitmap(padded, 0, 0, width, height);
            }
            // Starting capacity of 256 KiB for the compressed output; it grows if needed.
            ByteArrayOutputStream output = new ByteArrayOutputStream(256 * 1024);
            source.compress(Bitmap.CompressFormat.JPEG, 68, output);
            return output.toByteArray();
        } finally {
            // Both bitmaps are recycled whether or not compression succeeded.
            if (cropped != null) {
                cropped.recycle();
            }
            padded.recycle();
        }
    }

    /**
     * Scales to fit within a bounding box without enlarging. A maximum below 2 leaves that axis
     * unbounded. For example, 1080x2400 into 720x1280 takes the smaller scale, 1280/2400, and
     * gives 576x1280.
     */
    static int[] fitInside(int sourceWidth, int sourceHeight, int maxWidth, int maxHeight) {
        int sw = Math.max(2, sourceWidth);
        int sh = Math.max(2, sourceHeight);
        int mw = maxWidth < 2 ? sw : maxWidth;
        int mh = maxHeight < 2 ? sh : maxHeight;
        float scale = Math.min(1f, Math.min((float) mw / sw, (float) mh / sh));
        // Clearing the low bit rounds down to an even size (577 becomes 576), with a floor of 2.
        int width = Math.max(2, Math.round(sw * scale) & ~1);
        int height = Math.max(2, Math.round(sh * scale) & ~1);
        return new int[] { width, height };
    }

    /**
     * Callers supply sizes of at least 2: the constructor clamps them and resizeCapture rejects
     * smaller ones.
     */
    private static int[] fitLongEdge(int width, int height, int longEdge) {
        float scale = Math.min(1f, (float) longEdge / Math.max(width, height));
        return new int[] {
            Math.max(2, Math.round(width * scale) & ~1),
            Math.max(2, Math.round(height * scale) & ~1)
        };
    }

    /**
     * Runs the action inline when already on the capture thread, since posting and waiting there
     * would deadlock. Otherwise it waits without giving up on interrupt, restores the interrupt
     * flag afterwards, and rethrows any RuntimeException on the calling thread. post fails once
     * the looper has quit.
     */
    private void onCaptureThreadAndWait(Runnable action) {
        if (Looper.myLooper() == captureHandler.getLooper()) {
            action.run();
            return;
        }
        CountDownLatch completed = new CountDownLatch(1);
        AtomicReference<RuntimeException> failure = new AtomicReference<>();
        if (!captureHandler.post(() -> {
            try {
                action.run();
            } catch (RuntimeException e) {
                failure.set(e);
            } finally {
                completed.countDown();
            }
        })) {
            throw new IllegalStateException("capture thread unavailable");
        }
        boolean interrupted = false;
        while (true) {
            try {
                completed.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (failure.get() != null) {
            throw failure.get();
        }
    }

    /**
     * A later call from the capture thread returns at once, because waiting there could block the
     * thread the first close needs. Later calls from other threads block until teardown completes.
     */
    @Override
    public void close() {
        if (!closeRequested.compareAndSet(false, true)) {
            if (captureHandler != null && Looper.myLooper() == captureHandler.getLooper()) {
                return;
            }
            awaitStopped();
            return;
        }
        // Set before teardown is posted, so callbacks already queued see it and return early.
        closed = true;
        try {
            if (captureHandler != null) {
                onCaptureThreadAndWait(() -> {
                    captureHandler.removeCallbacks(idlePulse);
                    // The nested finally blocks let each release step run even when an earlier one
                    // throws.
                    try {
                        if (virtualDisplay != null) {
                            virtualDisplay.release();
                            virtualDisplay = null;
                        }
                    } finally {
                        try {
                            if (fanout != null) {
                                fanout.close();
                                fanout = null;
                            }
                        } finally {
                            // Encoders are closed without notifying subscribers.
                            for (Stream stream : streams.values()) {
                                stream.active = false;
                                stream.encoder.close();
                            }
                            streams.clear();
                            demands.clear();
                            try {
                                if (previewReader != null) {
                                    // The listener is detached first so no further preview
                                    // callback reaches a closed reader.
                                    previewReader.setOnImageAvailableListener(null, null);
                                    previewReader.close();
                                    previewReader = null;
                                }
                            } finally {
                                try {
                                    // Failures from stopping the projection are ignored so that
                                    // thread shutdown and the latch release still happen.
                                    projection.stop();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                });
            }
        } finally {
            if (captureThread != null) {
                // quitSafely still runs messages already due; they find closed set and return.
                captureThread.quitSafely();
            }
            if (encoderThread != null) {
                encoderThread.quitSafely();
            }
            // Released in the outer finally, so waiting closers are freed even if teardown threw.
            stopped.countDown();
        }
    }

    private void awaitStopped() {
        boolean interrupted = false;
        while (true) {
            try {
                stopped.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
