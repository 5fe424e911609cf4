/*
 * Plays a time-limited call alert: for an incoming call, repeated vibration and a short
 * notification sound; for an outgoing call, a ringback tone. start() cancels any earlier alert,
 * schedules stop() at a deadline on a main-looper handler, and runs a pulse that reposts itself
 * every second. stop() clears every pending callback and releases the vibrator, ringtone and tone
 * generator, so it can be called at any time.
 */
package kr.co.lanvomex.fieldsupport;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

final class CallRing {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Ringtone ringtone;
    private Vibrator vibrator;
    private ToneGenerator tone;

    void start(Context context, boolean incoming, long durationMs) {
        stop();
        // Capped at 60 seconds; a zero or negative duration leaves nothing playing, since stop()
        // has already run.
        long remaining = Math.min(60_000L, durationMs);
        if (remaining <= 0) return;

        try {
            if (incoming) IncomingCallService.ensureChannel(context);
            final boolean playRingtone = incoming && IncomingRingService.canRing(context);
            if (incoming && IncomingRingService.canVibrate(context)) {
                vibrator = context.getSystemService(Vibrator.class);
            }
            if (!incoming) tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 90);

            // Uptime is used because Handler.postAtTime measures its time against
            // SystemClock.uptimeMillis.
            long deadline = SystemClock.uptimeMillis() + remaining;
            handler.postAtTime(this::stop, deadline);
            final Runnable pulse = new Runnable() {
                @Override
                public void run() {
                    long now = SystemClock.uptimeMillis();
                    if (now >= deadline) return;
                    try {
                        if (vibrator != null) {
                            VibrationEffect effect = VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE);
                            AudioAttributes audio = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .build();
                            vibrator.vibrate(effect, audio);
                        }
                        if (playRingtone) playIncoming(context);
                        if (!incoming && tone != null) tone.startTone(ToneGenerator.TONE_SUP_RINGTONE, 750);
                        // Reposts only when the next pulse falls before the deadline: with 2500 ms
                        // it pulses at 0, 1000 and 2000 ms, and stop() runs at 2500.
                        if (now + 1000 < deadline) handler.postAtTime(this, now + 1000);
                    } catch (RuntimeException ignored) {
                        stop();
                    }
                }
            };
            pulse.run();
        } catch (RuntimeException ignored) {
            stop();
        }
    }

    /**
     * Plays the default notification sound for 350 ms; if it is missing, does not start or throws,
     * a 250 ms beep on the notification stream is used instead, creating the tone generator on
     * first need.
     */
    private void playIncoming(Context context) {
        try {
            ringtone = RingtoneManager.getRingtone(
                    context,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            );
            if (ringtone != null) {
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                ringtone.play();
                if (ringtone.isPlaying()) {
                    handler.postDelayed(() -> {
                        if (ringtone != null) ringtone.stop();
                        ringtone = null;
                    }, 350);
                    return;
                }
            }
        } catch (RuntimeException ignored) {
        }
        if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90);
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 250);
    }

    void stop() {
        // Removing every callback drops the deadline, the next pulse and any pending ringtone
        // cutoff together.
        handler.removeCallbacksAndMessages(null);
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        if (tone != null) {
            tone.release();
            tone = null;
        }
    }
}
