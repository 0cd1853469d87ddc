// Stand-in for the androidx.media3 media library, which is not served here: only what PlayerActivity calls.
// Buffer settings are accepted and not used.
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    private DefaultLoadControl() {}

    public static final class Builder {
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) { return this; }
        public Builder setBackBuffer(int backBufferDurationMs, boolean retainBackBufferFromKeyframe) { return this; }
        public Builder setPrioritizeTimeOverSizeThresholds(boolean prioritize) { return this; }
        public DefaultLoadControl build() { return new DefaultLoadControl(); }
    }
}
