/*
 * Encodes whatever is drawn onto an input surface into H.264 using an asynchronous MediaCodec, and
 * hands each encoded access unit to the listener on callbackHandler's thread. start configures and
 * launches the codec, and the surface from inputSurface exists only after that. Codec
 * configuration data, taken from config buffers or from the output format, is cached in
 * codecConfig and passed with every key frame to AvcBitstream.prependConfigToKeyFrame. close stops
 * and releases the codec and surface and resets the cached state.
 */
package com.dalratec.overmobile.client.internal;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class H264ScreenEncoder implements AutoCloseable {
    interface Listener {
        void onAccessUnit(byte[] bytes, boolean keyFrame, long presentationTimeUs);

        void onEncoderError(String message);
    }

    private final int width;
    private final int height;
    private final int fps;
    private final int bitrateBps;
    private final Listener listener;
    private final Handler callbackHandler;

    private MediaCodec codec;
    private Surface inputSurface;
    private volatile boolean running;
    /**
     * Replaced as a whole, never changed in place; written on the callback thread and read when a
     * key frame is built.
     */
    private volatile byte[] codecConfig = new byte[0];
    /**
     * Elapsed-realtime millis of the last delivered access unit; 0 means none has been delivered
     * yet.
     */
    private volatile long lastOutputAtElapsedMs;
    private String encoderName = "android-mediacodec";

    H264ScreenEncoder(
        int width,
        int height,
        int fps,
        int bitrateBps,
        Handler callbackHandler,
        Listener listener
    ) {
        // Dimensions are rounded down to even and kept at least 2, so 1081 becomes 1080 and 1
        // becomes 2. fps is held to 5 to 60, and the bitrate to the profile bounds.
        this.width = Math.max(2, width & ~1);
        this.height = Math.max(2, height & ~1);
        this.fps = Math.max(5, Math.min(60, fps));
        this.bitrateBps = Math.max(MobileStreamProfile.MIN_BITRATE_BPS, Math.min(MobileStreamProfile.MAX_BITRATE_BPS, bitrateBps));
        this.callbackHandler = callbackHandler;
        this.listener = listener;
    }

    void start() throws Exception {
        // Calling start again while running does nothing.
        if (running) return;
        MediaFormat format = MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            width,
            height
        );
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        );
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrateBps);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        // Asks for a key frame every 2 seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        // Value in microseconds: one frame period, but never below 16_667. At 30 fps this is
        // 33_333; at 60 fps the computed 16_666 is raised to 16_667.
        format.setLong(
            MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER,
            Math.max(16_667L, 1_000_000L / fps)
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            format.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, fps);
        }
        format.setInteger(
            MediaFormat.KEY_BITRATE_MODE,
            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
        );
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        encoderName = codec.getName();
        // For asynchronous mode the callback must be set before configure; it runs on
        // callbackHandler.
        codec.setCallback(new MediaCodec.Callback() {
            // Input comes from the surface, so input buffers are never filled here.
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
            }

            @Override
            public void onOutputBufferAvailable(
                MediaCodec codec,
                int index,
                MediaCodec.BufferInfo info
            ) {
                try {
                    // A return inside the try still runs the finally, so every output buffer index
                    // goes back to the codec.
                    if (!running || info.size <= 0) return;
                    ByteBuffer source = codec.getOutputBuffer(index);
                    if (source == null) return;
                    // A duplicate is read so the codec buffer's own position and limit stay
                    // untouched.
                    ByteBuffer copy = source.duplicate();
                    ((Buffer) copy).position(info.offset);
                    ((Buffer) copy).limit(info.offset + info.size);
                    byte[] payload = new byte[info.size];
                    copy.get(payload);

                    // Configuration buffers only refresh codecConfig and are not passed on as
                    // access units.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        codecConfig = AvcBitstream.normalize(payload);
                        return;
                    }

                    boolean keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                        || (info.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0;
                    byte[] outgoing = keyFrame
                        ? AvcBitstream.prependConfigToKeyFrame(payload, codecConfig)
                        : AvcBitstream.normalize(payload);
                    if (outgoing.length > 0 && listener != null) {
                        lastOutputAtElapsedMs = SystemClock.elapsedRealtime();
                        listener.onAccessUnit(outgoing, keyFrame, info.presentationTimeUs);
                    }
                } catch (Exception exception) {
                    notifyError(exception);
                } finally {
                    try {
                        codec.releaseOutputBuffer(index, false);
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException exception) {
                notifyError(exception);
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                byte[] sps = copyBuffer(format.getByteBuffer("csd-0"));
                byte[] pps = copyBuffer(format.getByteBuffer("csd-1"));
                codecConfig = AvcBitstream.join(
                    AvcBitstream.normalize(sps),
                    AvcBitstream.normalize(pps)
                );
            }
        }, callbackHandler);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = codec.createInputSurface();
        // running is set before start so the running check does not drop the first output
        // callbacks.
        running = true;
        codec.start();
    }

    Surface inputSurface() {
        return inputSurface;
    }

    String encoderName() {
        return encoderName;
    }

    long outputIdleMillis() {
        long lastOutput = lastOutputAtElapsedMs;
        // Returns Long.MAX_VALUE when stopped or before the first delivered unit, so the result is
        // above any idle limit a caller compares it with.
        if (!running || lastOutput <= 0L) return Long.MAX_VALUE;
        return Math.max(0L, SystemClock.elapsedRealtime() - lastOutput);
    }

    void requestKeyFrame() {
        MediaCodec current = codec;
        if (!running || current == null) return;
        // Errors from setParameters go to the listener instead of being thrown to the caller.
        try {
            Bundle parameters = new Bundle();
            parameters.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            current.setParameters(parameters);
        } catch (Exception exception) {
            notifyError(exception);
        }
    }

    private void notifyError(Exception exception) {
        if (listener != null) {
            // A blank or missing message falls back to the exception's simple class name.
            String message = exception == null ? "encoder error" : exception.getMessage();
            listener.onEncoderError(
                message == null || message.trim().isEmpty() ? exception.getClass().getSimpleName() : message
            );
        }
    }

    private static byte[] copyBuffer(ByteBuffer source) {
        if (source == null) return new byte[0];
        ByteBuffer duplicate = source.duplicate();
        byte[] result = new byte[duplicate.remaining()];
        duplicate.get(result);
        return result;
    }

    @Override
    public void close() {
        // Cleared first so callbacks still in flight stop at the running check instead of handling
        // output from a stopping codec.
        running = false;
        MediaCodec captured = codec;
        codec = null;
        if (captured != null) {
            try {
                captured.stop();
            } catch (Exception ignored) {
            }
            try {
                captured.release();
            } catch (Exception ignored) {
            }
        }
        Surface capturedSurface = inputSurface;
        inputSurface = null;
        if (capturedSurface != null) {
            try {
                capturedSurface.release();
            } catch (Exception ignored) {
            }
        }
        // Resetting codecConfig and the output time means a later start does not reuse stale
        // configuration or idle state.
        codecConfig = new byte[0];
        lastOutputAtElapsedMs = 0L;
    }
}
