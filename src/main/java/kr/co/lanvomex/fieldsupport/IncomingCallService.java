/*
 * Turns Firebase data messages into incoming-call, missed-call and cancellation effects. Each
 * message needs a well-formed call id. A "missed" or "cancel" kind stops any ringing through
 * IncomingRingService and closes the call screen, and a missed call also posts its own notice.
 * Other messages start the foreground ring service while the app is out of view and the call has
 * not expired, falling back to a notification that alerts by itself. The static helpers create the
 * shared channel and build the call notification used by both paths.
 */
package kr.co.lanvomex.fieldsupport;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class IncomingCallService extends FirebaseMessagingService {
    static final String CHANNEL = "incoming_calls";
    static final String CALL_ID = "callId";
    static final String EXPIRES = "expires";
    static final String SCREEN_RING = "screenRing";

    /**
     * Accepts exactly 36 characters from lowercase hex digits and dashes, which fits canonical
     * UUID text; null and uppercase ids fail, and every entry point checks this before using the
     * id as a tag or URI.
     */
    static boolean valid(String id) { return id != null && id.matches("[a-f0-9-]{36}"); }

    static void dismiss(Context context, String id) {
        if (!valid(id)) return;
        IncomingRingService.cancel(id);
        // Removes the fallback call notification, posted with the call id as tag and number 1.
        context.getSystemService(NotificationManager.class).cancel(id, 1);
    }

    static PendingIntent action(Context context, String id, String value) {
        Intent intent = new Intent(context, MainActivity.class).setAction(value)
            .setData(Uri.parse("hyodong-call:" + id)).putExtra(CALL_ID, id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every call uses request code 0, so pending intents are told apart by action and the
        // per-call data URI; answer and decline, or two different calls, stay separate instead of
        // overwriting each other.
        return PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String id = message.getData().get(CALL_ID);
        if (!valid(id)) return;
        if ("missed".equals(message.getData().get("kind"))) {
            // Clears any ringing and the call screen first, so the missed-call notice replaces
            // them rather than sitting beside them.
            dismiss(this, id);
            IncomingCallActivity.cancel(id);
            ensureChannel(this);
            String caller = message.getData().get("callerName");
            if (caller == null || caller.trim().isEmpty()) caller = "담당자";
            String text = caller.trim() + "에게서 전화가 왔습니다. 앱에서 이슈를 확인해 주세요.";
            NotificationManager manager = getSystemService(NotificationManager.class);
            Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.app_icon).setContentTitle("가온 기술지원 · 부재중 전화")
                .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true).build();
            // The "missed-" tag prefix and number 3 keep this notice apart from the call
            // notifications numbered 1 and 2, so dismiss leaves it in place.
            manager.notify("missed-" + id, 3, notification);
            return;
        }
        if ("cancel".equals(message.getData().get("kind"))) {
            dismiss(this, id);
            IncomingCallActivity.cancel(id);
            return;
        }
        if (MainActivity.appVisible) return;
        long expires;
        try {
            // A missing expiry reaches parseLong as null, which throws NumberFormatException, so
            // the message is dropped like a malformed one.
            expires = Long.parseLong(message.getData().get(EXPIRES));
        } catch (NumberFormatException ignored) {
            return;
        }
        if (expires - System.currentTimeMillis() <= 0) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        // A ring starts only when the app may post notifications, as both the service and the
        // fallback present the call as one.
        if (!manager.areNotificationsEnabled()) return;
        try {
            startForegroundService(new Intent(this, IncomingRingService.class)
                .putExtra(CALL_ID, id).putExtra(EXPIRES, expires));
        } catch (IllegalStateException ignored) {
            // Fall back to a plain notification, alerting by itself, if the platform rejects the
            // service start.
            manager.notify(id, 1, notification(this, id, expires, false, true));
        }
    }

    static void ensureChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // An existing channel is left unchanged, so any sound or importance the user has set
        // survives later calls.
        if (manager.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL, "통화 수신", NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }

    static Notification notification(
        Context context, String id, long expires, boolean localReminder, boolean screenRing
    ) {
        ensureChannel(context);
        PendingIntent answer = action(context, id, "hyodong.answer");
        PendingIntent decline = action(context, id, "hyodong.decline");
        // The timeout is the time left until expiry, at least 1 ms; an expiry 45 s away gives
        // 45000, and one already passed gives 1, so the notice disappears at once.
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.app_icon).setContentTitle("가온 기술지원")
            .setContentText("수신 통화").setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PUBLIC).setOngoing(true)
            .setTimeoutAfter(Math.max(1, expires - System.currentTimeMillis()))
            .setContentIntent(answer)
            // The call screen, one per call; it rings itself only where no IncomingRingService does.
            .setFullScreenIntent(PendingIntent.getActivity(context, 0,
                new Intent(context, IncomingCallActivity.class).setData(Uri.parse("hyodong-call:" + id))
                    .putExtra(CALL_ID, id).putExtra(EXPIRES, expires).putExtra(SCREEN_RING, screenRing)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), true);
        // The ring service passes true; as a group member with summary alert behaviour this
        // notification does not alert by itself, so the service plays the sound.
        if (localReminder) builder.setGroup("incoming_pulse")
            .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        // From Android 12 the call style supplies the answer and decline buttons; older versions
        // get two plain actions with the same intents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setStyle(Notification.CallStyle.forIncomingCall(
                new Person.Builder().setName("가온 기술지원").setImportant(true).build(),
                decline, answer));
        } else {
            builder.addAction(new Notification.Action.Builder(
                null, "통화 받기", answer).build());
            builder.addAction(new Notification.Action.Builder(
                null, "거절", decline).build());
        }
        return builder.build();
    }

}
