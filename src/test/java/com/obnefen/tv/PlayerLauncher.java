package com.obnefen.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: opens PlayerActivity under Robolectric with the intent that the catalogue screen sends
 * (-Ditem_api_url, -Dsession_cookie), runs a -Dkeys script of waits in seconds and keys (ok, enter,
 * playpause, back; home leaves the app, resume comes back) and prints each change of the screen.
 * Not a test: the README runs it with -Dtest=PlayerLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {
    @Test public void run() throws Exception {
        ActivityController<PlayerActivity> player = open(System.getProperty("item_api_url"), System.getProperty("session_cookie"));
        pump(0);
        long start = SystemClock.uptimeMillis();
        String shown = "";
        int toasts = 0;
        for (String step : System.getProperty("keys", "30").trim().split("\\s+")) {
            boolean wait = step.matches("\\d+");
            if (!wait) {
                System.out.printf("%6.1fs key %s%n", (SystemClock.uptimeMillis() - start) / 1000.0, step);
                press(player, step);
            }
            for (int tick = wait ? Integer.parseInt(step) * 10 : 1; tick > 0 && !player.get().isDestroyed(); tick--) {
                if (wait) pump(100);
                String now = screen(player.get()), at = String.format("%6.1fs ", (SystemClock.uptimeMillis() - start) / 1000.0);
                if (!now.equals(shown)) System.out.println(at + (shown = now));
                if (ShadowToast.shownToastCount() > toasts) System.out.println(at + "toast: " + ShadowToast.getTextOfLatestToast());
                toasts = ShadowToast.shownToastCount();
            }
            if (player.get().isDestroyed()) { System.out.println("screen closed"); return; }
        }
    }

    /** Opens the screen; its item loads on the next pump. */
    static ActivityController<PlayerActivity> open(String itemApiUrl, String cookie) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra(PlayerActivity.EXTRA_ITEM_API_URL, itemApiUrl).putExtra(PlayerActivity.EXTRA_COOKIE, cookie);
        ShadowChoreographer.setPaused(true); // screen frames run on the clock instead of moving it forward
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    /** Presses a remote key as the system delivers it; a finished screen is then stopped and destroyed. */
    static void press(ActivityController<PlayerActivity> player, String key) throws InterruptedException {
        if (key.equals("home")) { player.pause().stop(); return; }
        if (key.equals("resume")) { player.restart().resume(); return; }
        int code = key.equals("ok") ? KeyEvent.KEYCODE_DPAD_CENTER : key.equals("enter") ? KeyEvent.KEYCODE_ENTER
                : key.equals("playpause") ? KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE : key.equals("back") ? KeyEvent.KEYCODE_BACK : -1;
        if (code < 0) throw new IllegalArgumentException("unknown key " + key);
        player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        if (player.get().isFinishing()) player.pause().stop().destroy();
        pump(0);
    }

    /** Runs the main looper for ms on Robolectric's clock, in 10 ms steps; each step waits for the app's HTTP threads. */
    static void pump(long ms) throws InterruptedException {
        long step = 0;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - step)));
            while (workersRunning()) {
                while (workersRunning()) Thread.sleep(1);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } while ((step += 10) < ms);
    }

    private static boolean workersRunning() {
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        return Arrays.stream(threads, 0, Thread.enumerate(threads)).anyMatch(t -> t.getName().startsWith("Thread-"));
    }

    /** What the screen shows: the title, the spinner, the notice and the controls bar. */
    static String screen(Activity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        TextView title = (TextView) root.getChildAt(2), notice = (TextView) root.getChildAt(3);
        TextView controls = (TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        return "title" + (shown(title) ? ": " : " (hidden): ") + title.getText() + (shown(root.getChildAt(1)) ? " | spinner" : "")
                + (shown(notice) ? " | notice: " + notice.getText().toString().replace("\n", " / ") : "")
                + (shown(controls) ? " | controls: " + controls.getText() : "");
    }

    private static boolean shown(View view) { return view.getVisibility() == View.VISIBLE; }
}
