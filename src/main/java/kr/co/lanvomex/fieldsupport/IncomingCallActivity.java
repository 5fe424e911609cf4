/*
 * Shows a full-screen prompt for one incoming call id, with answer and decline buttons that
 * dismiss the call through IncomingCallService and send its action PendingIntent. The call id and
 * an expiry time come from the launching intent, and the screen closes itself at expiry. When
 * asked, it replaces the notification with its own ring through CallRing. A static reference to
 * the live instance lets cancel() close the screen from elsewhere when that same call ends.
 */
package kr.co.lanvomex.fieldsupport;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class IncomingCallActivity extends Activity {
    private static volatile IncomingCallActivity current;
    private final Handler timeout = new Handler(Looper.getMainLooper());
    private final CallRing sound = new CallRing();
    private String callId;

    /**
     * id must not be null; the finish runs on the activity's UI thread and only if the screen
     * still shows that call, so a stale cancel leaves a newer call open.
     */
    static void cancel(String id) {
        IncomingCallActivity active = current;
        if (active != null) active.runOnUiThread(() -> {
            if (id.equals(active.callId)) active.finish();
        });
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        String id = getIntent().getStringExtra("callId");
        long expires = getIntent().getLongExtra("expires", 0);
        // Example: expires 20,000 ms ahead gives remaining 20,000, which both bounds the ring and
        // schedules the timeout below; a missing expires extra reads as 0 and closes the screen at
        // once.
        long remaining = expires - System.currentTimeMillis();
        if (!IncomingCallService.valid(id) || remaining <= 0) {
            finish();
            return;
        }
        callId = id;
        current = this;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        TextView label = new TextView(this);
        label.setText("\uD55C\uBE5B \uAE30\uC220\uC9C0\uC6D0\n\uC218\uC2E0 \uD1B5\uD654");
        label.setGravity(Gravity.CENTER);
        label.setTextSize(26);
        layout.addView(label);
        addAction(layout, id, "\uD1B5\uD654 \uBC1B\uAE30", "hyodong.answer");
        addAction(layout, id, "\uAC70\uC808", "hyodong.decline");

        setContentView(layout);
        if (getIntent().getBooleanExtra("screenRing", false)) {
            // Cancels the notification with tag id and number 1 so that only this screen rings.
            getSystemService(NotificationManager.class).cancel(id, 1);
            sound.start(this, true, remaining);
        }
        timeout.postDelayed(() -> {
            IncomingCallService.dismiss(this, id);
            finish();
        }, remaining);
    }

    private void addAction(LinearLayout layout, String id, String title, String action) {
        Button button = new Button(this);
        button.setText(title);
        button.setOnClickListener(v -> {
            IncomingCallService.dismiss(this, id);
            try {
                IncomingCallService.action(this, id, action).send();
            } catch (PendingIntent.CanceledException ignored) {
            }
            finish();
        });
        layout.addView(button);
    }

    @Override
    protected void onDestroy() {
        sound.stop();
        // Clears the static reference only if a newer instance has not already replaced it.
        if (current == this) current = null;
        timeout.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
