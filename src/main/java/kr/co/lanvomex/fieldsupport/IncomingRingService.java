/*
 * Rings for at most one incoming call at a time as a foreground service. It holds the call
 * notification, a bounded wake lock and a timeout until the call is cancelled, times out or is
 * replaced by another call. The static cancelled map and current instance are touched only on the
 * main thread, because cancel posts there and service callbacks run there. canRing and canVibrate
 * report whether the call channel may sound or vibrate under the notification settings, DND and
 * ringer mode.
 */
package kr.co.lanvomex.fieldsupport;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public final class IncomingRingService extends Service {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Map<String, Long> cancelled = new HashMap<>(); // Cancellation wins a race with FCM.
    /**
     * The running instance, set when a ring starts and cleared in onDestroy, so cancel can reach
     * it.
     */
    private static IncomingRingService current;
    private final Handler timeout = new Handler(Looper.getMainLooper());
    private final CallRing sound = new CallRing();
    private PowerManager.WakeLock wakeLock;
    private String callId;

    static void cancel(String id) { main.post(() -> {
        long now = SystemClock.elapsedRealtime();
        // Expired entries are dropped on each cancel; a cancel at elapsed time 100000 blocks
        // starts for that id until 160000.
        cancelled.values().removeIf(value -> value <= now);
        // Remember the cancellation for a minute so a late start for the same call is ignored.
        cancelled.put(id, now + 60_000);
        if (current != null && id.equals(current.callId)) current.finishRing();
    }); }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        String id = intent.getStringExtra(IncomingCallService.CALL_ID);
        long expires = intent.getLongExtra(IncomingCallService.EXPIRES, 0);
        // Ring for at most a minute and never past the call's expiry.
        long remaining = Math.min(60_000, expires - System.currentTimeMillis());
        // An expiry 90 s away rings for 60000 ms and one 20 s away for 20000 ms; a passed expiry
        // gives a value of 0 or less and is rejected.
        if (!IncomingCallService.valid(id) || remaining <= 0
            || cancelled.getOrDefault(id, 0L) > SystemClock.elapsedRealtime()) {
            // A rejected start stops the service only when nothing is ringing, so a call already
            // ringing carries on.
            if (callId == null) stopSelf();
            return START_NOT_STICKY;
        }
        if (id.equals(callId)) return START_NOT_STICKY; // Ignore a duplicate delivery.
        // A different call replaces the current one, releasing its timer, sound and wake lock
        // first.
        clearRing();
        callId = id; current = this;
        // Every call uses foreground number 2, so a new call's notification replaces the previous
        // one; false keeps the call screen from ringing alongside this service.
        startForeground(2, IncomingCallService.notification(this, id, expires, true, false));
        // A bounded wake lock keeps the timeout and playback reliable during doze without
        // allowing a missed cleanup path to keep the device awake indefinitely.
        wakeLock = getSystemService(PowerManager.class)
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gaon:incoming-call");
        wakeLock.acquire(remaining);
        timeout.postDelayed(this::finishRing, remaining);
        sound.start(this, true, remaining);
        return START_NOT_STICKY;
    }

    // These checks cover system DND and silent mode.
    static boolean canRing(Context context) {
        NotificationChannel channel = audibleChannel(context);
        return channel != null && channel.getSound() != null
            && context.getSystemService(AudioManager.class).getRingerMode()
                == AudioManager.RINGER_MODE_NORMAL;
    }

    static boolean canVibrate(Context context) {
        NotificationChannel channel = audibleChannel(context);
        // Vibrate mode still allows vibration; only silent mode blocks it.
        return channel != null && channel.shouldVibrate()
            && context.getSystemService(AudioManager.class).getRingerMode()
                != AudioManager.RINGER_MODE_SILENT;
    }

    private static NotificationChannel audibleChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(IncomingCallService.CHANNEL);
        int interruption = manager.getCurrentInterruptionFilter();
        // Returns null when notifications are off, the channel is missing or below default
        // importance, or a DND filter is active and the channel may not bypass it; an unknown
        // filter counts as unrestricted.
        if (!manager.areNotificationsEnabled() || channel == null
            || channel.getImportance() < NotificationManager.IMPORTANCE_DEFAULT
            || interruption != NotificationManager.INTERRUPTION_FILTER_ALL
                && interruption != NotificationManager.INTERRUPTION_FILTER_UNKNOWN
                && !channel.canBypassDnd()) return null;
        return channel;
    }

    private void finishRing() { clearRing(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }

    private void clearRing() {
        timeout.removeCallbacksAndMessages(null);
        sound.stop();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        callId = null;
    }

    /**
     * Clears current only while it still points to this instance.
     */
    @Override public void onDestroy() { clearRing(); if (current == this) current = null; super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }
}
