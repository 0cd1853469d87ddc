// Stand-in for the androidx.media3 media library, which is not served here: only what PlayerActivity calls.
// The retry count is accepted and not used: a failed load is reported at once.
package androidx.media3.exoplayer.upstream;

public final class DefaultLoadErrorHandlingPolicy {
    public DefaultLoadErrorHandlingPolicy(int minimumLoadableRetryCount) {}
}
