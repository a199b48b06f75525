// Stand-in for WebRTC's EGL wrapper (no EGL here): a context with nothing behind it.
package org.webrtc;

public interface EglBase {
    int[] CONFIG_PLAIN = new int[0];

    static EglBase create() {
        Context context = () -> 0L;
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();

    interface Context {
        long getNativeEglContext();
    }
}
