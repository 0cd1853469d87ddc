/*
 * Plays one media item full screen on a TV. It fetches the item's JSON from the URL given in the
 * intent, builds an ExoPlayer for the item's stream URL, and keeps playback going with a growing
 * reconnect delay and a 3-second watchdog; for VOD it also posts progress to the same host. A
 * background poll of the host's account-alert endpoint shows a pulsing overlay notice, limited by
 * counters kept in SharedPreferences. Handler runnables run on the main looper and share the state
 * fields, while network calls run on plain threads and hand results back with runOnUiThread.
 * userLeaving holds back reconnects, watchdog actions and auto-play while the activity is stopped
 * or closing.
 */
package com.obnefen.tv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.ui.PlayerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class PlayerActivity extends Activity {
    /**
     * Intent extra keys. The cookie is optional and becomes empty when absent; a missing or empty
     * item URL ends in an error message with no playback.
     */
    public static final String EXTRA_COOKIE = "session_cookie";
    public static final String EXTRA_ITEM_API_URL = "item_api_url";
    /**
     * SharedPreferences file holding, per notice id, how many times it was shown and when it was
     * last shown.
     */
    private static final String PREFS = "iptv_local";

    /**
     * Every periodic runnable and delayed reconnect is posted here, so they all run on the UI
     * thread and one removeCallbacksAndMessages(null) cancels them all.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExoPlayer player;
    private PlayerView playerView;
    private ProgressBar progressBar;
    private TextView titleView;
    private TextView noticeView;
    /**
     * While this is empty, playCurrentStream and reconnectSoon return at once.
     */
    private String currentStreamUrl = "";
    private String apiBaseUrl = "";
    private String sessionCookie = "";
    private String itemName = "";
    /**
     * The default counts as live, because anything other than "vod" is live, so code running
     * before the item loads uses the live intervals.
     */
    private String itemKind = "live";
    private String itemSource = "items";
    private int itemId = 0;
    /**
     * Increased for each scheduled reconnect and reset to 0 on READY and in startVideo; it sets
     * the reconnect delay.
     */
    private int retryCount = 0;
    private boolean userLeaving = false;
    /**
     * Keeps reconnects from stacking; cleared when playCurrentStream runs, when playback reaches
     * READY, or when a pending reconnect finds the user leaving.
     */
    private boolean reconnectScheduled = false;
    /**
     * VOD seek target, used only when above 30000 ms.
     */
    private long resumePositionMs = 0;
    private long lastPositionMs = -1;
    private int stuckTicks = 0;
    /**
     * Counts consecutive watchdog ticks that find a live stream buffering.
     */
    private int bufferingTicks = 0;
    /**
     * Id of the notice on screen, or empty; stops each poll from re-showing a notice that is
     * already visible.
     */
    private String activeNoticeId = "";

    /**
     * Reschedules itself every 30 s for live and every 12 s for VOD; the kind is checked on each
     * run, so the interval changes once the item has loaded.
     */
    private final Runnable noticePoller = new Runnable() {
        @Override public void run() {
            pollGlobalNotice();
            handler.postDelayed(this, isLiveContent() ? 30000 : 12000);
        }
    };

    private final Runnable noticeHideRunnable = new Runnable() {
        @Override public void run() {
            hideGlobalNotice();
        }
    };

    /**
     * Reposts itself every 3 s even when it does nothing, so it runs until releasePlayer removes
     * it. Ten buffering ticks in a row (about 30 s) put the loading text back on the title bar.
     */
    private final Runnable playbackWatchdog = new Runnable() {
        @Override public void run() {
            if (!userLeaving && player != null) {
                int state = player.getPlaybackState();
                if (isLiveContent()) {
                    if (state == Player.STATE_BUFFERING) {
                        bufferingTicks++;
                        // Após 10 verificações seguidas em buffering, mostra o aviso de carregamento.
                        if (bufferingTicks >= 10) {
                            titleView.setVisibility(View.VISIBLE);
                            titleView.setText("Carregando canal...");
                        }
                    } else {
                        bufferingTicks = 0;
                    }
                    // Live content has no pause, so a live player that is READY but not playing is
                    // restarted on each tick.
                    if (state == Player.STATE_READY && !player.isPlaying()) {
                        player.play();
                    }
                } else {
                    // For VOD, progress is also sent on every watchdog tick, in addition to
                    // progressSaver.
                    saveProgress(false);
                }
            }
            handler.postDelayed(this, 3000);
        }
    };

    /**
     * Posts progress every 12 s; startProgressSaver schedules it only for VOD.
     */
    private final Runnable progressSaver = new Runnable() {
        @Override public void run() {
            if (!userLeaving && player != null && !isLiveContent()) {
                saveProgress(false);
            }
            handler.postDelayed(this, 12000);
        }
    };

    /**
     * Builds the views in code: the player fills the screen, the spinner is centered, and the
     * title bar and notice overlay sit at the top. The notice is added last, raised with elevation
     * and brought to front so it stays above the player and its controller.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        playerView = new PlayerView(this);
        playerView.setFocusable(true);
        playerView.setFocusableInTouchMode(true);
        playerView.setUseController(true);
        // The controller appears only on request, such as a key press, and hides after 3.2 s.
        playerView.setControllerAutoShow(false);
        playerView.setControllerShowTimeoutMs(3200);
        playerView.setControllerHideOnTouch(true);
        root.addView(playerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(this);
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(dp(54), dp(54));
        plp.gravity = Gravity.CENTER;
        root.addView(progressBar, plp);

        titleView = new TextView(this);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(20);
        titleView.setPadding(dp(18), dp(16), dp(18), dp(16));
        titleView.setBackgroundColor(0x99000000);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tlp.gravity = Gravity.TOP;
        root.addView(titleView, tlp);

        noticeView = new TextView(this);
        noticeView.setTextColor(Color.WHITE);
        noticeView.setTextSize(22);
        noticeView.setTypeface(Typeface.DEFAULT_BOLD);
        noticeView.setPadding(dp(22), dp(16), dp(22), dp(16));
        noticeView.setBackgroundColor(0xEE04111C);
        noticeView.setVisibility(View.GONE);
        noticeView.setSingleLine(false);
        noticeView.setMaxLines(4);
        noticeView.setElevation(dp(80));
        FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        nlp.gravity = Gravity.TOP;
        nlp.setMargins(dp(26), dp(18), dp(26), 0);
        root.addView(noticeView, nlp);
        noticeView.bringToFront();

        setContentView(root);

        sessionCookie = getIntent().getStringExtra(EXTRA_COOKIE);
        // Turning null into an empty string lets later code test only isEmpty.
        if (sessionCookie == null) sessionCookie = "";
        loadItem();
    }

    private void loadItem() {
        final String apiUrl = getIntent().getStringExtra(EXTRA_ITEM_API_URL);
        if (apiUrl == null || apiUrl.isEmpty()) { showError("Item invalido"); return; }
        Uri base = Uri.parse(apiUrl);
        apiBaseUrl = base.getScheme() + "://" + base.getAuthority();
        startNoticePolling();
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl).openConnection();
                conn.setConnectTimeout(12000); conn.setReadTimeout(12000); conn.setRequestProperty("User-Agent", "IPTV Local Android TV");
                if (!sessionCookie.isEmpty()) conn.setRequestProperty("Cookie", sessionCookie);
                StringBuilder sb = new StringBuilder();
                // Lines are joined without separators, which is fine for a JSON body.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) { String line; while ((line = br.readLine()) != null) sb.append(line); }
                JSONObject item = new JSONObject(sb.toString());
                // These fields are written on the worker thread and then read on the UI thread
                // through the posted startVideo call.
                itemId = item.optInt("id", 0);
                itemKind = item.optString("kind", "live");
                itemSource = item.optString("source", "items");
                itemName = item.optString("name", "IPTV Local");
                // A missing value means start from the beginning.
                resumePositionMs = item.optLong("progress_position_ms", 0);
                runOnUiThread(() -> startVideo(itemName, item.optString("url", "")));
            } catch (Exception e) { runOnUiThread(() -> showError("Erro ao abrir conteudo")); }
        }).start();
    }

    private void startVideo(String name, String streamUrl) {
        // The item fetch is asynchronous, so the activity may already be destroyed when it
        // returns.
        if (isDestroyed()) return;
        if (streamUrl.isEmpty()) { showError("Link vazio"); return; }
        currentStreamUrl = streamUrl;
        retryCount = 0;
        titleView.setText(name);
        progressBar.setVisibility(View.VISIBLE);

        // Cross-protocol redirects let a stream move between http and https.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Linux; Android TV) VivaPlay/2.9")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(90000);

        // Buffer sizes: live keeps 25 to 150 s and VOD 30 to 120 s. Playback starts after 2.5 s
        // and restarts after 12 s following a rebuffer, and 30 s behind the playhead are kept from
        // a keyframe. Time thresholds take priority over the byte target.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        isLiveContent() ? 25000 : 30000,    // minBuffer
                        isLiveContent() ? 150000 : 120000,  // maxBuffer
                        2500,                               // buffer para iniciar
                        12000                               // após rebuffer
                )
                .setBackBuffer(30000, true)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        player = new ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(http)
                        .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(8)))
                .setHandleAudioBecomingNoisy(false)
                .build();
        playerView.setPlayer(player);

        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                progressBar.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
                // Reaching READY ends any recovery: the reconnect flag and retry count are reset,
                // and the title bar is hidden 3.5 s later.
                if (state == Player.STATE_READY) {
                    reconnectScheduled = false;
                    retryCount = 0;
                    titleView.postDelayed(() -> titleView.setVisibility(View.GONE), 3500);
                    playerView.hideController();
                } else if (state == Player.STATE_ENDED) {
                    // An ended live stream is reloaded; an ended VOD is saved as completed, so the
                    // duration is posted as its position.
                    if (isLiveContent()) reconnectSoon("Atualizando canal"); else saveProgress(true);
                }
            }
            // Every player error goes to the same delayed reload.
            @Override public void onPlayerError(PlaybackException error) { reconnectSoon(isLiveContent() ? "Recuperando canal" : "Tentando recuperar video"); }
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                // A live player that stops while READY is restarted after 1.5 s if it is still
                // READY and still not playing.
                if (isLiveContent() && !isPlaying && player != null && player.getPlaybackState() == Player.STATE_READY && !userLeaving) {
                    handler.postDelayed(() -> {
                        if (player != null && player.getPlaybackState() == Player.STATE_READY && !player.isPlaying()) player.play();
                    }, 1500);
                }
            }
        });
        playCurrentStream();
        // The item fetch can finish after onStop has set userLeaving, so the new player is paused
        // at once.
        if (userLeaving) player.pause();
        startWatchdog();
        startProgressSaver();
        playerView.requestFocus();
    }


    /**
     * Fully resets the player before loading the URL again. VOD seeks only past 30 s: a resume
     * point of 20000 starts at 0, while 45000 seeks to 45 s. Clearing reconnectScheduled lets a
     * later error schedule another reload.
     */
    private void playCurrentStream() {
        if (player == null || currentStreamUrl.isEmpty()) return;
        reconnectScheduled = false;
        player.stop();
        player.clearMediaItems();
        player.setMediaItem(MediaItem.fromUri(Uri.parse(currentStreamUrl)));
        player.setPlayWhenReady(true);
        player.prepare();
        if (!isLiveContent() && resumePositionMs > 30000) {
            player.seekTo(resumePositionMs);
            Toast.makeText(this, "Continuando de onde parou", Toast.LENGTH_SHORT).show();
        }
        player.play();
        playerView.hideController();
        lastPositionMs = -1;
        stuckTicks = 0;
        bufferingTicks = 0;
    }

    private void reconnectSoon(String message) {
        // Skipped while leaving or before any stream URL is set.
        if (userLeaving || currentStreamUrl.isEmpty()) return;
        // Em VOD, só reconecta se o player ainda deve tocar (não foi pausado).
        if (!isLiveContent() && player != null && !player.getPlayWhenReady()) return;
        // Only one reconnect is pending at a time; further errors during the wait are ignored.
        if (reconnectScheduled) return;
        reconnectScheduled = true;
        progressBar.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(message);
        retryCount++;
        // Espera cresce a cada tentativa, até 15 segundos.
        int delay = Math.min(15000, 2500 + (retryCount * 1800));
        handler.postDelayed(() -> {
            // Clearing the flag here lets onRestart see the reload as no longer pending and run
            // it.
            if (userLeaving || player == null) { reconnectScheduled = false; return; }
            // VOD resumes where it failed; live starts over with no seek.
            resumePositionMs = isLiveContent() ? 0 : player.getCurrentPosition();
            playCurrentStream();
        }, delay);
    }

    private void startWatchdog() {
        // Removing first keeps repeated calls from starting a second 3-second chain.
        handler.removeCallbacks(playbackWatchdog);
        handler.postDelayed(playbackWatchdog, 3000);
    }

    private void startProgressSaver() {
        handler.removeCallbacks(progressSaver);
        // Live items get no progress saver; the removal still cancels an earlier chain.
        if (!isLiveContent()) handler.postDelayed(progressSaver, 6000);
    }


    private void startNoticePolling() {
        handler.removeCallbacks(noticePoller);
        // The first poll comes 5 s after start, then noticePoller sets its own interval.
        handler.postDelayed(noticePoller, 5000);
    }

    private void pollGlobalNotice() {
        if (apiBaseUrl.isEmpty()) return;
        new Thread(() -> {
            try {
                // Reuses the session cookie. Any network or parse error is ignored, so the current
                // notice stays until the next poll or the hide timer.
                HttpURLConnection conn = (HttpURLConnection) new URL(apiBaseUrl + "/api/account-alert").openConnection();
                conn.setConnectTimeout(6000); conn.setReadTimeout(6000);
                conn.setRequestProperty("User-Agent", "VivaPlay Android TV");
                if (!sessionCookie.isEmpty()) conn.setRequestProperty("Cookie", sessionCookie);
                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) { String line; while ((line = br.readLine()) != null) sb.append(line); }
                JSONObject alert = new JSONObject(sb.toString());
                // A response that is not shown, or not of type "global", hides any visible notice,
                // even before its duration ends.
                if (!alert.optBoolean("show", false) || !"global".equals(alert.optString("type", ""))) {
                    runOnUiThread(this::hideGlobalNotice);
                    return;
                }
                runOnUiThread(() -> maybeShowGlobalNotice(alert));
            } catch (Exception ignored) { }
        }).start();
    }

    /**
     * Limits are clamped: at least 5 s on screen (default 300), at least one showing, and an
     * interval of at least 1 s (default 1800). With repeat_count 2 and interval 1800, a notice
     * shows, may show again only 30 minutes later, and then never again. Counts persist across
     * sessions.
     */
    private void maybeShowGlobalNotice(JSONObject alert) {
        String id = "global-" + alert.optString("id", "0");
        long now = System.currentTimeMillis();
        long visibleMs = Math.max(5, alert.optLong("duration_seconds", 300)) * 1000;
        int maxCount = Math.max(1, alert.optInt("repeat_count", 1));
        long interval = Math.max(1, alert.optLong("repeat_interval_seconds", 1800)) * 1000;
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Characters outside the allowed set become underscores, so id "global-a b" gives the key
        // "notice_global-a_b".
        String key = "notice_" + id.replaceAll("[^A-Za-z0-9_-]", "_");
        int shown = prefs.getInt(key + "_count", 0);
        long last = prefs.getLong(key + "_last", 0);
        // A notice that is already visible keeps its running hide timer and is not counted again.
        if (id.equals(activeNoticeId) && noticeView.getVisibility() == View.VISIBLE) return;
        if (shown >= maxCount) return;
        if (last > 0 && now - last < interval) return;
        // The count and time are stored before the notice is displayed, so each showing is counted
        // once.
        prefs.edit().putInt(key + "_count", shown + 1).putLong(key + "_last", now).apply();
        activeNoticeId = id;
        String title = alert.optString("title", "Aviso importante");
        String text = alert.optString("message", "");
        noticeView.setText(title + "\n" + text);
        noticeView.setVisibility(View.VISIBLE);
        noticeView.bringToFront();
        // Alpha pulses between 1.0 and 0.35 every 650 ms until hideGlobalNotice clears the
        // animation.
        AlphaAnimation fade = new AlphaAnimation(1.0f, 0.35f);
        fade.setDuration(650); fade.setRepeatMode(Animation.REVERSE); fade.setRepeatCount(Animation.INFINITE);
        noticeView.startAnimation(fade);
        // Replacing the timer gives the new notice its full duration.
        handler.removeCallbacks(noticeHideRunnable);
        handler.postDelayed(noticeHideRunnable, visibleMs);
    }

    private void hideGlobalNotice() {
        // Clearing the id lets the same notice appear again when its count and interval allow.
        activeNoticeId = "";
        handler.removeCallbacks(noticeHideRunnable);
        if (noticeView != null) { noticeView.clearAnimation(); noticeView.setVisibility(View.GONE); }
    }

    private boolean isLiveContent() {
        // Only "vod", in any case, counts as VOD; a missing or other kind such as "movie" is
        // treated as live.
        return !"vod".equalsIgnoreCase(itemKind);
    }

    /**
     * Pausing saves progress at once and shows the controller. Because reconnectSoon skips a VOD
     * whose playWhenReady is false, errors during a pause do not reload the stream.
     */
    private void toggleVodPlayback() {
        if (player == null) return;
        if (player.isPlaying()) {
            player.pause();
            saveProgress(false);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText("Pausado");
            playerView.showController();
        } else {
            titleView.setVisibility(View.GONE);
            player.play();
            playerView.hideController();
        }
    }


    private void saveProgress(boolean completed) {
        // Needs VOD, a player, a positive item id, a base URL and a cookie. An unknown duration
        // (negative from the player) is clamped to 0.
        if (isLiveContent() || player == null || itemId <= 0 || apiBaseUrl.isEmpty() || sessionCookie.isEmpty()) return;
        long duration = Math.max(0, player.getDuration());
        // A completed item with a known duration posts the duration as its position; otherwise the
        // playhead is used.
        long position = completed && duration > 0 ? duration : player.getCurrentPosition();
        if (position < 0) position = 0;
        final long savePosition = position;
        new Thread(() -> {
            try {
                URL url = new URL(apiBaseUrl + "/api/progress");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(8000); conn.setReadTimeout(8000); conn.setDoOutput(true);
                conn.setRequestProperty("Cookie", sessionCookie);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Form body, for example
                // "source=items&item_id=12&position_ms=65000&duration_ms=5400000".
                String body = "source=" + enc(itemSource) + "&item_id=" + itemId + "&position_ms=" + Math.max(0, savePosition) + "&duration_ms=" + Math.max(0, duration);
                try (OutputStream os = conn.getOutputStream()) { os.write(body.getBytes("UTF-8")); }
                // Reading the response completes the request; its content and any failure are
                // ignored.
                conn.getInputStream().close();
            } catch (Exception ignored) { }
        }).start();
    }

    /**
     * A null value is encoded as an empty string.
     */
    private String enc(String s) throws Exception { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
    /**
     * The error shows both as a toast and on the title bar, and the spinner is hidden.
     */
    private void showError(String msg) { progressBar.setVisibility(View.GONE); Toast.makeText(this, msg, Toast.LENGTH_LONG).show(); titleView.setVisibility(View.VISIBLE); titleView.setText(msg); }


    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Setting userLeaving before finish makes onStop release the player instead of keeping
            // it. Progress is saved first, while the player still exists.
            userLeaving = true;
            saveProgress(false);
            finish();
            return true;
        }
        // OK/Enter/Play-Pause: em live alterna o título e mostra os controles;
        // em filmes e séries pausa ou retoma a reprodução.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (isLiveContent()) {
                // For live content this toggles the title bar.
                titleView.setVisibility(titleView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                if (playerView != null) playerView.showController();
            } else {
                toggleVodPlayback();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override protected void onPause() {
        super.onPause();
        // VOD is paused and saved here; live keeps playing until onStop.
        if (player != null && !isLiveContent()) {
            saveProgress(false);
            player.pause();
        }
    }
    @Override protected void onStop() {
        super.onStop();
        // The player is released here only when leaving via Back. Otherwise (Home, another task)
        // it is paused and kept for onRestart, and onDestroy releases it; userLeaving holds the
        // watchdog, reconnects and live auto-play meanwhile, and the notice poller stops.
        if (userLeaving) releasePlayer();
        else { userLeaving = true; handler.removeCallbacks(noticePoller); if (player != null) player.pause(); }
    }
    @Override protected void onRestart() {
        super.onRestart();
        // Clearing the flag first lets the watchdog, reconnects and live auto-play act again.
        userLeaving = false;
        startNoticePolling();
        // A reload that was due while away (error, or a live stream that ended) and is no longer
        // pending runs now.
        if (player != null && !reconnectScheduled && (player.getPlaybackState() == Player.STATE_IDLE || isLiveContent() && player.getPlaybackState() == Player.STATE_ENDED)) {
            // VOD resumes at the player's current position when reloaded.
            resumePositionMs = isLiveContent() ? 0 : player.getCurrentPosition();
            playCurrentStream();
        }
    }
    @Override protected void onResume() {
        super.onResume();
        // Runs after onRestart too, so live playback resumes on every return to the foreground.
        if (player != null && isLiveContent()) player.play();
    }
    @Override protected void onDestroy() {
        super.onDestroy();
        // The save must come before release, since saveProgress returns when the player is null;
        // after Back, onStop has already released it, so this save does nothing.
        saveProgress(false);
        releasePlayer();
    }

    private void releasePlayer() {
        // Removes every pending runnable, including the watchdog, notice poll, hide timer and
        // reconnects, before releasing the player.
        handler.removeCallbacksAndMessages(null);
        // Setting the player to null makes the checks elsewhere skip their work.
        if (player != null) { player.release(); player = null; }
    }

    /**
     * Rounds dp to pixels; at density 2.0, dp(54) gives 108.
     */
    private int dp(int v) { float d = getResources().getDisplayMetrics().density; return Math.round(v * d); }
}
