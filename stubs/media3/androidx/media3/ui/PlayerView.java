// Stand-in for the androidx.media3 media library, which is not served here: only what PlayerActivity calls.
// A FrameLayout whose plain controls bar (play state and position) shows on showController while the
// controller is in use and hides on hideController or after its timeout.
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    private final TextView controls;
    private final Runnable hide = this::hideController;
    private Player player;
    private boolean useController = true;
    private int showTimeoutMs = 5000;

    public PlayerView(Context context) {
        super(context);
        controls = new TextView(context);
        controls.setTextColor(Color.WHITE);
        controls.setBackgroundColor(0xB3000000);
        controls.setPadding(24, 12, 24, 12);
        controls.setVisibility(GONE);
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setPlayer(Player player) { this.player = player; }
    public void setUseController(boolean use) { useController = use; if (!use) hideController(); }
    public void setControllerAutoShow(boolean autoShow) {}
    public void setControllerShowTimeoutMs(int ms) { showTimeoutMs = ms; }
    public void setControllerHideOnTouch(boolean hideOnTouch) {}

    public void showController() {
        if (!useController || player == null) return;
        long duration = player.getDuration();
        controls.setText((player.isPlaying() ? "\u25B6 " : "\u275A\u275A ") + time(player.getCurrentPosition()) + (duration >= 0 ? " / " + time(duration) : ""));
        controls.setVisibility(VISIBLE);
        removeCallbacks(hide);
        if (showTimeoutMs > 0) postDelayed(hide, showTimeoutMs);
    }

    public void hideController() { removeCallbacks(hide); controls.setVisibility(GONE); }

    private static String time(long ms) { return String.format("%d:%02d", ms / 60000, ms / 1000 % 60); }
}
