/*
 * Decodes hardware-codec frame packets on one daemon worker thread. queue() puts packets into a
 * bounded FrameQueue and schedules drainNext, which peeks at the head, decodes it and removes it
 * only once decode reports it consumed, so a frame that found no input buffer is retried. A codec
 * is rebuilt when the codec name, even-rounded size, generation or queue epoch changes, but only
 * on a keyframe; other frames trigger a throttled upstream keyframe request. Clearing the queue
 * bumps its epoch, and tasks compare against it to discard stale work. After input is queued, a
 * self-rescheduling output drain renders buffers to the surface and collects latency samples for
 * periodic stats logs.
 */
package com.dalratec.overmobile.control.internal;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Decodes low-latency video frames with Android MediaCodec.
 *
 * <p>Callers submit already-parsed frame packets. The decoder owns codec state and
 * drops its backlog to wait for the next keyframe when it falls behind.</p>
 */
public final class VideoFrameDecoder {
    private static final String LOG_TAG = "OvermobileVideo";
    /**
     * Microseconds decode waits for an input buffer before returning false so the frame is
     * retried.
     */
    private static final long INPUT_BUFFER_WAIT_US = 2_000L;
    /**
     * Delay used by both the input drain task and the output drain task.
     */
    private static final long OUTPUT_DRAIN_RETRY_MS = 2L;
    /**
     * Once a frame has rendered, output drains keep rescheduling only while the last input is
     * younger than 0.5 s; before the first render the limit is 2 s.
     */
    private static final long OUTPUT_DRAIN_MAX_AGE_NS = 500_000_000L;
    private static final long STATS_LOG_INTERVAL_MS = 5_000L;
    /**
     * Each latency deque keeps only the newest 180 samples.
     */
    private static final int MAX_STATS_SAMPLES = 180;
    private static final int MAX_DECODER_DIMENSION = 8192;

    /**
     * The decoder fields, the surface and outputDrainTask are read and written from tasks on this
     * one thread, so they carry no locking; the thread is a daemon and does not keep the process
     * alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "overmobile-video-decoder");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Reused by every drainDecoder call, which works because only the worker thread drains.
     */
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private final FrameQueue pendingFrames = new FrameQueue();
    /**
     * Ensures at most one drainNext task is pending; drainNext clears it before looking for more
     * work.
     */
    private final AtomicBoolean drainScheduled = new AtomicBoolean(false);
    /**
     * Set once by release; entry points and tasks check it before doing work.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);
    /**
     * Counts packets that offer rejected while waiting for a keyframe; configureDecoder zeroes it
     * through resetStats.
     */
    private final AtomicLong replacedFrames = new AtomicLong();
    private final ArrayDeque<Double> receiveToOutputSamplesMs = new ArrayDeque<>();
    private final ArrayDeque<Double> inputWaitSamplesMs = new ArrayDeque<>();

    /**
     * Assigned only inside the task that setSurface submits to the worker, so it is not volatile.
     */
    private Surface surface;
    private volatile Listener listener;
    private volatile Runnable keyFrameRequester;
    private MediaCodec decoder;
    private ScheduledFuture<?> outputDrainTask;
    private String decoderCodec = "";
    /**
     * -1 here and in decoderEpoch mean that no codec is configured, which forces the mismatch
     * check in decode to reconfigure.
     */
    private int decoderGeneration = -1;
    private long decoderEpoch = -1L;
    private int decoderWidth;
    private int decoderHeight;
    /**
     * Zero means nothing has been queued since the last reset, which the output drain treats as
     * infinitely old.
     */
    private long lastInputQueuedNs;
    private long lastStatsLogAtMs;
    private long lastKeyFrameRequestNs;
    private long lastSkipLogAtMs;
    /**
     * Lets onFrameRendered fire once per configured codec.
     */
    private boolean decoderRenderedFrame;

    public VideoFrameDecoder(Listener listener) {
        this.listener = listener;
    }

    /** Sets the keyframe upstream request action used to recover coalesced streams. */
    public void setKeyFrameRequester(Runnable requester) {
        this.keyFrameRequester = requester;
    }

    /** Sets the observable decoder event listener. */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Sets the presentation surface and requests a fresh keyframe for it. */
    public void setSurface(Surface nextSurface) {
        // After release, surface changes are ignored.
        if (released.get()) {
            return;
        }
        try {
            // The swap runs on the worker so it cannot race a decode that is still using the old
            // surface.
            executor.execute(() -> {
                if (surface == nextSurface) {
                    return;
                }
                surface = nextSurface;
                // Clearing bumps the epoch so pending work drops old frames, and the reset
                // releases the codec bound to the old surface; the next keyframe configures a
                // codec against the new one.
                pendingFrames.clear();
                resetDecoder();
                Surface activeSurface = surface;
                if (activeSurface != null && activeSurface.isValid()) {
                    // A fresh decoder needs a keyframe before it can start.
                    requestKeyFrame();
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /** Queues a frame for ordered decode on the decoder thread. */
    public void queue(OverviewProtocol.FramePacket packet) {
        // Packets with a codec that is not a hardware video codec are ignored without being
        // counted.
        if (released.get() || packet == null || !OverviewProtocol.isHardwareVideoCodec(packet.codec)) {
            return;
        }
        // A false result means the queue discarded a non-key frame while it waits for a keyframe.
        if (!pendingFrames.offer(packet)) {
            replacedFrames.incrementAndGet();
        }
        scheduleDrain();
    }

    /** Discards queued and decoder state without releasing the reusable worker. */
    public void clear() {
        // The queue is cleared on the caller's thread so the epoch changes at once, while the
        // codec reset waits its turn on the worker.
        pendingFrames.clear();
        if (!released.get()) {
            try {
                executor.execute(this::resetDecoder);
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    /** Releases MediaCodec resources during lifecycle shutdown. */
    public void release() {
        // compareAndSet makes a second release a no-op.
        if (!released.compareAndSet(false, true)) {
            return;
        }
        pendingFrames.clear();
        try {
            // The reset is submitted before shutdown so the worker still releases the codec; later
            // submissions throw RejectedExecutionException, which the callers swallow.
            executor.execute(this::resetDecoder);
        } catch (RejectedExecutionException ignored) {
        }
        executor.shutdown();
    }

    /** Returns the count of frames dropped while waiting for a keyframe. */
    public long replacedFrameCount() {
        return replacedFrames.get();
    }

    private void scheduleDrain() {
        // Only the caller that flips the flag schedules the task.
        if (!drainScheduled.compareAndSet(false, true)) {
            return;
        }
        try {
            executor.schedule(this::drainNext, OUTPUT_DRAIN_RETRY_MS, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // The executor has shut down, so the queued work has no live decoder owner anymore.
            drainScheduled.set(false);
            pendingFrames.clear();
        }
    }

    private void drainNext() {
        final OverviewProtocol.FramePacket packet;
        final long epoch;
        // Reading the live queue under the same lock as clear() prevents a stale
        // decoder-thread task from seeing or removing a frame from a new epoch.
        synchronized (pendingFrames) {
            // The head is only peeked; it stays queued until decode reports it consumed.
            packet = pendingFrames.peek();
            epoch = pendingFrames.epoch;
        }
        if (packet != null && !released.get()) {
            // decode returns false only when no input buffer was free for a frame under one second
            // old; remove drops the head only if it is still the same packet, so a clear in
            // between leaves the new epoch untouched.
            if (decode(packet, epoch)) {
                pendingFrames.remove(packet);
            }
        } else if (!released.get()) {
            // An empty queue here means a clear removed the work, so a fresh keyframe is requested
            // (throttled to once a second).
            requestKeyFrame();
        }
        // The flag is reset before the queue is checked again, so a concurrent queue() either
        // schedules a task itself or its frame is seen by this peek.
        drainScheduled.set(false);
        if (!released.get() && pendingFrames.peek() != null) {
            scheduleDrain();
        }
    }

    private boolean decode(OverviewProtocol.FramePacket packet, long epoch) {
        // Returning true means the packet is finished with; a stale epoch or a released decoder
        // just drops it.
        if (released.get() || epoch != pendingFrames.epoch) {
            return true;
        }
        Surface targetSurface = surface;
        // Without a valid surface the frame is discarded rather than held.
        if (targetSurface == null || !targetSurface.isValid()) {
            return true;
        }

        String codec = OverviewProtocol.normalizeVideoCodec(packet.codec);
        int width = evenDecoderDimension(packet.streamWidth);
        int height = evenDecoderDimension(packet.streamHeight);
        // Any change in these values needs a new codec, because the current one was configured for
        // the old stream or epoch.
        if (decoder == null
                || decoderEpoch != epoch
                || !codec.equals(decoderCodec)
                || width != decoderWidth
                || height != decoderHeight
                || packet.generation != decoderGeneration) {
            // A codec cannot start from a non-key frame, so the frame is dropped and upstream is
            // asked for a keyframe.
            if (!packet.keyFrame) {
                logKeyframeSkip(codec);
                requestKeyFrame();
                return true;
            }
            if (!configureDecoder(codec, width, height, packet.generation, epoch)) {
                requestKeyFrame();
                return true;
            }
        }

        // An empty normalized payload is dropped without touching the codec.
        byte[] normalized = OverviewProtocol.normalizeBitstreamForDecoder(packet.payload, codec);
        if (normalized.length == 0 || decoder == null) {
            return true;
        }

        try {
            // Draining first frees output buffers, which can make an input buffer available.
            drainDecoder(0L);
            long dequeueStartedNs = System.nanoTime();
            int inputIndex = decoder.dequeueInputBuffer(INPUT_BUFFER_WAIT_US);
            appendSample(inputWaitSamplesMs, (System.nanoTime() - dequeueStartedNs) / 1_000_000.0);
            if (inputIndex < 0) {
                // Age is measured from receipt: with no input buffer, a frame received 1.2 s ago
                // resets everything, while one received 0.3 s ago returns false and is retried.
                long age = System.nanoTime() - packet.receivedAtNs;
                if (age > 1_000_000_000L) {
                    resetDecoder();
                    pendingFrames.clear();
                    requestKeyFrame();
                    if (listener != null) listener.onDecoderError(packet.generation);
                    return true;
                }
                return false;
            }
            ByteBuffer input = decoder.getInputBuffer(inputIndex);
            // An input buffer smaller than the frame cannot hold it, so the codec is rebuilt from
            // the next keyframe.
            if (input == null || input.capacity() < normalized.length) {
                resetDecoder();
                log("input-too-small " + codec + " bytes=" + normalized.length);
                if (listener != null) listener.onDecoderError(packet.generation);
                pendingFrames.clear();
                requestKeyFrame();
                return true;
            }
            ((Buffer) input).clear();
            input.put(normalized);
            int flags = packet.keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            // The timestamp is the receive time in microseconds, for example 5_000_000_500 ns
            // becomes 5_000_000 µs; the minimum of 1 keeps it above the zero that drainDecoder
            // skips for latency samples.
            long timestampUs = Math.max(1L, packet.receivedAtNs / 1_000L);
            decoder.queueInputBuffer(inputIndex, 0, normalized.length, timestampUs, flags);
            lastInputQueuedNs = System.nanoTime();
            drainDecoder(0L);
            scheduleOutputDrain();
            maybeLogStats();
        } catch (Exception e) {
            resetDecoder();
            pendingFrames.clear();
            requestKeyFrame();
            log("decode-failed " + e.getClass().getSimpleName());
            if (listener != null) listener.onDecoderError(packet.generation);
        }
        return true;
    }

    private boolean configureDecoder(String codec, int width, int height, int generation, long epoch) {
        // Resetting first releases the old codec even if the new configuration fails.
        resetDecoder();
        // Stats, including replacedFrames, restart with each configured codec.
        resetStats();
        String mime = OverviewProtocol.mediaMimeForCodec(codec);
        // An unknown codec has no MIME type; the false result makes decode request a keyframe.
        if (mime.isEmpty()) return false;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
            // The input size is at least 1 MiB; 1920x1080 gives 2,073,600 bytes.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, Math.max(width * height, 1024 * 1024));
            format.setInteger(MediaFormat.KEY_PRIORITY, 0);
            format.setFloat(MediaFormat.KEY_OPERATING_RATE, 30f);
            // KEY_LOW_LATENCY exists only from API 30.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
            }
            decoder = MediaCodec.createDecoderByType(mime);
            // Output goes straight to the surface, with no crypto and no flags.
            decoder.configure(format, surface, null, 0);
            decoder.start();
            decoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            // These values are recorded only after start succeeds, so a failure leaves the reset
            // values and the next keyframe tries again.
            decoderCodec = codec;
            decoderWidth = width;
            decoderHeight = height;
            decoderGeneration = generation;
            decoderEpoch = epoch;
            log(String.format(Locale.US, "ready %s %dx%d gen=%d", codec, width, height, generation));
            return true;
        } catch (Exception ignored) {
            resetDecoder();
            log("configure-failed " + codec + " " + width + "x" + height);
            if (listener != null) listener.onDecoderError(generation);
            return false;
        }
    }

    private boolean drainDecoder(long initialTimeoutUs) {
        MediaCodec active = decoder;
        if (active == null) return false;
        boolean rendered = false;
        // Only the first dequeue may wait for initialTimeoutUs; later dequeues in the loop poll
        // with zero.
        long timeoutUs = Math.max(0L, initialTimeoutUs);
        while (true) {
            int outputIndex = active.dequeueOutputBuffer(bufferInfo, timeoutUs);
            if (outputIndex < 0) {
                // A format change is followed by more output; anything else ends this drain.
                if (outputIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    return rendered;
                }
                continue;
            }
            // Output is rendered only when it has data and the codec's epoch still matches the
            // queue, so frames decoded before a clear are released without display.
            boolean render = bufferInfo.size > 0
                    && decoderEpoch == pendingFrames.epoch
                    && !released.get();
            if (render && bufferInfo.presentationTimeUs > 0) {
                long nowUs = System.nanoTime() / 1_000L;
                // Latency is now minus the receive-time timestamp, both taken from nanoTime;
                // output at 5_040_000 µs for input stamped 5_000_000 µs records 40.0 ms.
                appendSample(receiveToOutputSamplesMs, Math.max(0.0, (nowUs - bufferInfo.presentationTimeUs) / 1_000.0));
            }
            active.releaseOutputBuffer(outputIndex, render);
            rendered |= render;
            // The first render of each codec is logged and reported once.
            if (render && !decoderRenderedFrame) {
                decoderRenderedFrame = true;
                log("rendered " + decoderCodec + " " + decoderWidth + "x" + decoderHeight);
                if (listener != null) listener.onFrameRendered(decoderGeneration);
            }
            timeoutUs = 0L;
        }
    }

    private void scheduleOutputDrain() {
        // Only one output drain task is pending at a time.
        if (released.get() || decoder == null || outputDrainTask != null) return;
        try {
            outputDrainTask = executor.schedule(() -> {
                // The field is cleared first so this run can schedule the next one.
                outputDrainTask = null;
                if (released.get() || decoder == null) return;
                try {
                    drainDecoder(0L);
                } catch (Exception e) {
                    // The generation is captured before resetDecoder sets it to -1.
                    int generation = decoderGeneration;
                    resetDecoder();
                    pendingFrames.clear();
                    requestKeyFrame();
                    log("output-failed " + e.getClass().getSimpleName());
                    if (listener != null) listener.onDecoderError(generation);
                    return;
                }
                maybeLogStats();
                // After a render, a last input 300 ms old reschedules the drain, while one 600 ms
                // old stops it until the next decode starts it again.
                long outputAge = lastInputQueuedNs <= 0L
                        ? Long.MAX_VALUE
                        : System.nanoTime() - lastInputQueuedNs;
                long ageLimit = decoderRenderedFrame
                        ? OUTPUT_DRAIN_MAX_AGE_NS
                        : TimeUnit.SECONDS.toNanos(2L);
                if (outputAge < ageLimit) scheduleOutputDrain();
            }, OUTPUT_DRAIN_RETRY_MS, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            outputDrainTask = null;
        }
    }

    private static int evenDecoderDimension(int value) {
        // The value is clamped to 16..8192 and odd values are rounded up, so 1079 gives 1080, 5
        // gives 16 and 9000 gives 8192.
        int bounded = Math.max(16, Math.min(MAX_DECODER_DIMENSION, value));
        return (bounded & 1) == 0 ? bounded : bounded + 1;
    }

    private void requestKeyFrame() {
        long now = System.nanoTime();
        Runnable requester = keyFrameRequester;
        // Requests are limited to one per second and run on the calling thread, which is the
        // worker for every caller here.
        if (!released.get() && requester != null && now - lastKeyFrameRequestNs >= 1_000_000_000L) {
            lastKeyFrameRequestNs = now;
            requester.run();
        }
    }

    private static void appendSample(ArrayDeque<Double> samples, double value) {
        // Negative values are clamped to zero, and the oldest samples are dropped past the cap.
        samples.addLast(Math.max(0.0, value));
        while (samples.size() > MAX_STATS_SAMPLES) samples.removeFirst();
    }

    private void maybeLogStats() {
        long now = System.currentTimeMillis();
        // Stats are logged at most every 5 s and only after at least one receive-to-output sample
        // exists.
        if (now - lastStatsLogAtMs < STATS_LOG_INTERVAL_MS || receiveToOutputSamplesMs.isEmpty()) return;
        lastStatsLogAtMs = now;
        log(String.format(
                Locale.US,
                "stats %s %dx%d output_p50=%.1fms output_p95=%.1fms input_p95=%.1fms replaced=%d",
            decoderCodec,
            decoderWidth,
            decoderHeight,
            percentile(receiveToOutputSamplesMs, 0.50),
            percentile(receiveToOutputSamplesMs, 0.95),
            percentile(inputWaitSamplesMs, 0.95),
            replacedFrames.get()
        ));
    }

    private static double percentile(ArrayDeque<Double> samples, double fraction) {
        if (samples.isEmpty()) return 0.0;
        List<Double> ordered = new ArrayList<>(samples);
        Collections.sort(ordered);
        // The index is floored: with 180 samples, p95 picks index floor(179 × 0.95) = 170 and p50
        // picks index 89.
        int index = Math.max(0, Math.min(ordered.size() - 1, (int) Math.floor((ordered.size() - 1) * fraction)));
        return ordered.get(index);
    }

    private void resetDecoder() {
        MediaCodec active = decoder;
        // The fields are cleared before the old codec is stopped, so state reads as unconfigured
        // even if stopping fails.
        decoder = null;
        decoderCodec = "";
        decoderWidth = 0;
        decoderHeight = 0;
        decoderGeneration = -1;
        decoderEpoch = -1L;
        decoderRenderedFrame = false;
        ScheduledFuture<?> pendingTask = outputDrainTask;
        // cancel(false) does not interrupt a drain that is already running; that drain sees
        // decoder == null when it checks.
        if (pendingTask != null) pendingTask.cancel(false);
        outputDrainTask = null;
        lastInputQueuedNs = 0L;
        if (active != null) {
            // Each call has its own try, so release still runs if stop throws.
            try { active.stop(); } catch (Exception ignored) {}
            try { active.release(); } catch (Exception ignored) {}
        }
    }

    private void resetStats() {
        receiveToOutputSamplesMs.clear();
        inputWaitSamplesMs.clear();
        replacedFrames.set(0L);
        lastStatsLogAtMs = 0L;
    }

    private void logKeyframeSkip(String codec) {
        long now = System.currentTimeMillis();
        // Keyframe-wait messages are logged at most once every 1.5 s.
        if (now - lastSkipLogAtMs < 1_500L) return;
        lastSkipLogAtMs = now;
        log("waiting-keyframe " + codec);
    }

    private void log(String message) {
        Log.i(LOG_TAG, message);
        // The listener is called on the worker thread, as every log call comes from worker tasks.
        if (listener != null) listener.onDecoderLog(message);
    }

    /** Receives decoder diagnostics and lifecycle events without exposing MediaCodec internals. */
    public interface Listener {
        void onDecoderLog(String message);

        default void onFrameRendered(int generation) {}

        default void onDecoderError(int generation) {}
    }

    /** Boundedly buffers encoded frames, dropping non-key frames while waiting for a keyframe. */
    static final class FrameQueue {
        /**
         * The backlog is dropped once it reaches 8 frames or adding a frame would pass 64 MiB.
         */
        private static final int MAX_QUEUED_FRAMES = 8;
        private static final long MAX_QUEUED_BYTES = 64L * 1024L * 1024L;

        private final ArrayDeque<OverviewProtocol.FramePacket> frames = new ArrayDeque<>();
        /**
         * Volatile because decode and drainDecoder read it without taking the lock.
         */
        volatile long epoch;
        private long bytes;
        /**
         * Starts as true, so the first accepted frame must be a keyframe.
         */
        private boolean waitingForKeyFrame = true;

        synchronized boolean offer(OverviewProtocol.FramePacket packet) {
            // On overflow the backlog is dropped and a new epoch starts.
            if (frames.size() >= MAX_QUEUED_FRAMES || bytes + packet.payload.length > MAX_QUEUED_BYTES) clear();
            // Until a keyframe arrives, non-key frames cannot be decoded and are dropped.
            if (waitingForKeyFrame && !packet.keyFrame) return false;
            // A keyframe ends the wait; the frames after it are accepted until the next clear.
            waitingForKeyFrame = false;
            frames.addLast(packet);
            bytes += packet.payload.length;
            return true;
        }

        synchronized OverviewProtocol.FramePacket peek() {
            return frames.peekFirst();
        }

        synchronized void remove(OverviewProtocol.FramePacket packet) {
            // The identity check keeps a stale remove from dropping a newer frame after a clear.
            if (frames.peekFirst() == packet) {
                frames.removeFirst();
                bytes -= packet.payload.length;
            }
        }

        synchronized void clear() {
            // Each clear starts a new epoch, which makes work that captured the old value stale.
            epoch++;
            frames.clear();
            bytes = 0L;
            waitingForKeyFrame = true;
        }
    }
}
