// Stand-in for the androidx.media3 media library, which is not served here: only what PlayerActivity calls.
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1, STATE_BUFFERING = 2, STATE_READY = 3, STATE_ENDED = 4;

    boolean isPlaying();
    long getCurrentPosition();
    long getDuration();

    interface Listener {
        default void onPlaybackStateChanged(int state) {}
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onPlayerError(PlaybackException error) {}
    }
}
