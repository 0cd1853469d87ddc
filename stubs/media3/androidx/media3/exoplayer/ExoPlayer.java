// Stand-in for the androidx.media3 media library, which is not served here: only what PlayerActivity calls.
// It loads the media URL on a worker thread and tells its listeners on the main looper, after its own
// state has changed. Duration: the #EXTINF sum of an HLS playlist with #EXT-X-ENDLIST, else unknown (live).
// The position runs on SystemClock. Load control and audio-noisy handling are accepted and not used.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoPlayer implements Player {
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final DefaultHttpDataSource.Factory http;
    private final Runnable end = () -> update(STATE_ENDED, false);
    private MediaItem item;
    private int state = STATE_IDLE, generation;
    private boolean playWhenReady, playing;
    private long duration = TIME_UNSET, basePositionMs, playingSinceMs;

    private ExoPlayer(DefaultHttpDataSource.Factory http) { this.http = http; }

    public static final class Builder {
        private DefaultMediaSourceFactory mediaSourceFactory;

        public Builder(Context context) {}
        public Builder setLoadControl(DefaultLoadControl loadControl) { return this; }
        public Builder setMediaSourceFactory(DefaultMediaSourceFactory factory) { mediaSourceFactory = factory; return this; }
        public Builder setHandleAudioBecomingNoisy(boolean handle) { return this; }
        /**
         * Without setMediaSourceFactory this build throws a NullPointerException, unlike media3,
         * whose builder falls back to a default media source factory.
         */
        public ExoPlayer build() { return new ExoPlayer(mediaSourceFactory.dataSourceFactory); }
    }

    public void addListener(Listener listener) { listeners.add(listener); }
    public void setMediaItem(MediaItem mediaItem) { item = mediaItem; duration = TIME_UNSET; basePositionMs = 0; playingSinceMs = SystemClock.uptimeMillis(); }
    public void clearMediaItems() { item = null; }
    public void setPlayWhenReady(boolean play) { if (play) play(); else pause(); }
    public void play() { playWhenReady = true; if (state == STATE_READY) update(state, true); }
    public void pause() { playWhenReady = false; update(state, false); }
    public void stop() { generation++; update(STATE_IDLE, false); }
    public void seekTo(long positionMs) { basePositionMs = positionMs; playingSinceMs = SystemClock.uptimeMillis(); update(state, playing); }
    public int getPlaybackState() { return state; }
    public boolean getPlayWhenReady() { return playWhenReady; }
    @Override public boolean isPlaying() { return playing; }
    @Override public long getDuration() { return duration; }
    @Override public long getCurrentPosition() {
        long position = basePositionMs + (playing ? SystemClock.uptimeMillis() - playingSinceMs : 0);
        return duration >= 0 ? Math.min(position, duration) : position;
    }

    public void prepare() {
        if (item == null) return;
        final int load = ++generation;
        final MediaItem loading = item;
        update(STATE_BUFFERING, false);
        new Thread(() -> {
            try {
                // The playlist is fetched once and no segments are read, unlike media3, which
                // downloads segments and fetches a live HLS playlist again as it plays.
                long length = durationOf(http.load(loading.uri));
                main.post(() -> { if (load == generation) { duration = length; update(STATE_READY, playWhenReady); } });
            } catch (Exception e) {
                main.post(() -> {
                    if (load != generation) return;
                    update(STATE_IDLE, false);
                    for (Listener l : listeners) l.onPlayerError(new PlaybackException(e.getMessage(), e));
                });
            }
        }).start();
    }

    public void release() {
        generation++;
        listeners.clear();
        main.removeCallbacks(end);
        state = STATE_IDLE;
        playing = false;
    }

    private static long durationOf(String playlist) {
        if (!playlist.contains("#EXT-X-ENDLIST")) return TIME_UNSET;
        double seconds = 0;
        for (String line : playlist.split("\\r?\\n")) if (line.startsWith("#EXTINF:")) seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
        return Math.round(seconds * 1000);
    }

    /** Moves to the new state, keeping the position, and then tells the listeners what changed. */
    private void update(int newState, boolean nowPlaying) {
        basePositionMs = getCurrentPosition();
        playingSinceMs = SystemClock.uptimeMillis();
        int oldState = state;
        boolean wasPlaying = playing;
        state = newState;
        playing = nowPlaying;
        main.removeCallbacks(end);
        if (playing && duration >= 0) main.postDelayed(end, duration - basePositionMs);
        if (oldState != state) for (Listener l : listeners) l.onPlaybackStateChanged(state);
        if (wasPlaying != playing) for (Listener l : listeners) l.onIsPlayingChanged(playing);
    }
}
