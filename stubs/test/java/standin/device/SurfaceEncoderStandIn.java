/*
 * Stand-in for the phone's hardware H.264 encoder fed from an input surface, which Robolectric's
 * MediaCodec shadow does not provide (it only encodes queued byte buffers). A test names this
 * shadow in its @Config. Every frame drawn into the input surface becomes one access unit in
 * Annex-B form: the codec config (SPS, PPS) first, then an IDR slice for the first frame and for
 * each requested sync frame, and a non-IDR slice otherwise. The slices carry a frame counter,
 * not a real picture.
 */
package standin.device;

import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Shadow of MediaCodec that turns each image reaching its input surface into a 13-byte slice,
 * after one fixed SPS/PPS buffer, posted through the set callback; configure reads only width and
 * height.
 */
@Implements(MediaCodec.class)
public class SurfaceEncoderStandIn {
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1f, (byte) 0xda, 0x01, 0x40};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    @RealObject private MediaCodec realObject;
    private final Map<Integer, ByteBuffer> outputs = new ConcurrentHashMap<>();
    private final AtomicInteger nextIndex = new AtomicInteger();
    private MediaCodec.Callback callback;
    private Handler callbackHandler;
    private HandlerThread frames;
    private ImageReader input;
    private int width = 16;
    private int height = 16;
    private volatile boolean running;
    private volatile boolean syncRequested = true;
    private boolean configSent;
    private long frame;

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
    }

    @Implementation
    protected String getName() {
        return "stand-in.avc.encoder";
    }

    @Implementation
    protected void setCallback(MediaCodec.Callback callback, Handler handler) {
        this.callback = callback;
        this.callbackHandler = handler;
    }

    @Implementation
    protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
    }

    @Implementation
    protected Surface createInputSurface() {
        frames = new HandlerThread("stand-in-encoder");
        frames.start();
        input = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        input.setOnImageAvailableListener(reader -> {
            Image image = reader.acquireLatestImage();
            if (image != null) image.close();
            if (running) encodeFrame();
        }, new Handler(frames.getLooper()));
        return input.getSurface();
    }

    @Implementation
    protected void start() {
        running = true;
    }

    @Implementation
    protected void setParameters(Bundle parameters) {
        // Only a sync-frame request is honoured; other keys, such as a bitrate change, are
        // ignored.
        if (parameters.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) syncRequested = true;
    }

    @Implementation
    protected ByteBuffer getOutputBuffer(int index) {
        return outputs.get(index);
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        outputs.remove(index);
    }

    @Implementation
    protected void stop() {
        // Unlike Android, stop keeps the input surface and its thread, and start works again
        // without configure; frames arriving meanwhile are dropped.
        running = false;
    }

    @Implementation
    protected void release() {
        running = false;
        if (input != null) input.close();
        if (frames != null) frames.quitSafely();
    }

    private void encodeFrame() {
        if (!configSent) {
            configSent = true;
            byte[] config = new byte[SPS.length + PPS.length];
            System.arraycopy(SPS, 0, config, 0, SPS.length);
            System.arraycopy(PPS, 0, config, SPS.length, PPS.length);
            emit(config, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        }
        boolean sync = syncRequested;
        syncRequested = false;
        frame++;
        byte[] slice = ByteBuffer.allocate(13).putInt(1).put((byte) (sync ? 0x65 : 0x41)).putLong(frame).array();
        emit(slice, sync ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    private void emit(byte[] bytes, int flags) {
        int index = nextIndex.getAndIncrement();
        outputs.put(index, ByteBuffer.wrap(bytes));
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, bytes.length, frame * 33_333L, flags);
        callbackHandler.post(() -> callback.onOutputBufferAvailable(realObject, index, info));
    }
}
