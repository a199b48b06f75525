// Stand-in for WebRTC's EGL renderer (no GPU here): it takes the surface and the frames and draws
// nothing.
package org.webrtc;

import android.view.Surface;

public class EglRenderer implements VideoSink {
    public EglRenderer(String name) {
    }

    public void init(EglBase.Context context, int[] config, RendererCommon.GlDrawer drawer) {
    }

    public void setLayoutAspectRatio(float ratio) {
    }

    public void setErrorCallback(ErrorCallback callback) {
    }

    public void createEglSurface(Surface surface) {
    }

    public void releaseEglSurface(Runnable completion) {
        completion.run();
    }

    @Override
    public void onFrame(VideoFrame frame) {
    }

    public void release() {
    }

    public interface ErrorCallback {
        void onGlOutOfMemory();
    }
}
