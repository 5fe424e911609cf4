/*
 * Drives the incoming-call flow end to end under Robolectric. A push message starts
 * IncomingCallService with a call id, kind, caller and expiry. Depending on the kind, it starts
 * IncomingRingService in the foreground, posts a fallback full-screen notice when that start is
 * refused, or clears the call and posts a missed notice. The ring notification carries answer and
 * decline actions and a full-screen intent to IncomingCallActivity, whose answer button hands off
 * to MainActivity. Notices are tagged by call id: id 1 is the incoming or fallback notice, 2 the
 * foreground ring and 3 the missed notice.
 */
package kr.co.lanvomex.fieldsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.Button;

import java.time.Duration;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final Vibrator vibrator = app.getSystemService(Vibrator.class);
    /**
     * A fresh random call id per test instance keeps tagged notifications and per-call state from
     * one test from matching another's.
     */
    private final String id = UUID.randomUUID().toString();

    @Before
    public void appNotOnScreen() {
        // MainActivity.appVisible is static, so a test that sets it would leak into the next
        // without this reset.
        MainActivity.appVisible = false;
    }

    /** Delivers a push message as the push service does: the service started with its data. */
    private ServiceController<IncomingCallService> deliver(String kind, String caller, long expires,
                                                           boolean refuseRingService) {
        // The expiry travels as a string extra here, as push data does, while the call screen
        // elsewhere receives a long extra.
        Intent message = new Intent(app, IncomingCallService.class).putExtra("callId", id)
                .putExtra("kind", kind).putExtra("callerName", caller).putExtra("expires", String.valueOf(expires));
        ServiceController<IncomingCallService> service = Robolectric.buildService(IncomingCallService.class, message).create();
        if (refuseRingService) {
            // Replacing the ContextWrapper base after create() makes the service's own
            // startForegroundService throw, mimicking a refused foreground-service start so the
            // fallback path runs.
            ReflectionHelpers.setField(service.get(), "mBase", new ContextWrapper(app) {
                @Override
                public ComponentName startForegroundService(Intent intent) {
                    throw new IllegalStateException("Foreground service start not allowed");
                }
            });
        }
        // Flags 0 and start id 1; the ring test later sends start id 2 to show a repeat start does
        // not stop anything.
        return service.startCommand(0, 1);
    }

    private ServiceController<IncomingRingService> ringFromMessage() {
        deliver("incoming", null, System.currentTimeMillis() + 30_000, false);
        // The ring service is only recorded as started, not run, so it is built here from the
        // exact intent the push service handed on.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(IncomingRingService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(IncomingRingService.class, started).create().startCommand(0, 1);
    }

    private static Intent saved(PendingIntent intent) {
        return shadowOf(intent).getSavedIntent();
    }

    @Test
    public void missedCallPostsTheNoticeWithTheCaller() {
        // The incoming notice and the call screen exist first so the missed message can be seen
        // clearing both.
        notifications.notify(id, 1, IncomingCallService.notification(app, id, System.currentTimeMillis() + 30_000, false, true));
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, new Intent()
                .putExtra("callId", id).putExtra("expires", System.currentTimeMillis() + 30_000)).setup().get();
        // The spaces around the caller are trimmed before the name goes into the notice text.
        deliver("missed", " 김현장 ", 0, false);
        assertNull(shadowOf(notifications).getNotification(id, 1));
        assertTrue(screen.isFinishing());
        // The missed notice has its own tag and id 3, so it outlives the removal of incoming
        // notice id 1.
        Notification missed = shadowOf(notifications).getNotification("missed-" + id, 3);
        assertTrue(missed.extras.getString(Notification.EXTRA_TEXT).startsWith("김현장에게서 전화가 왔습니다."));

        // A blank caller falls back to a default name, and the same tag and id replace the earlier
        // notice.
        deliver("missed", "  ", 0, false);
        assertTrue(shadowOf(notifications).getNotification("missed-" + id, 3)
                .extras.getString(Notification.EXTRA_TEXT).startsWith("담당자에게서"));
    }

    @Test
    public void cancelStopsTheRingItsNotificationAndItsScreen() {
        ServiceController<IncomingRingService> ring = ringFromMessage();
        // The screen is opened from the ring notification's own full-screen intent, as the system
        // would launch it.
        Intent screenIntent = saved(shadowOf(ring.get()).getLastForegroundNotification().fullScreenIntent);
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, screenIntent).setup().get();
        notifications.notify(id, 1, IncomingCallService.notification(app, id, System.currentTimeMillis() + 30_000, false, true));

        deliver("cancel", null, 0, false);
        // Idling lets whatever the cancel posted to the main thread run before the three effects
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(ring.get()).isStoppedBySelf());
        assertNull(shadowOf(notifications).getNotification(id, 1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void incomingCallRingsInTheForegroundUntilExpiry() {
        ServiceController<IncomingRingService> ring = ringFromMessage();
        // Id 2 keeps the foreground ring apart from fallback notice id 1.
        assertEquals(2, shadowOf(ring.get()).getLastForegroundNotificationId());
        Notification call = shadowOf(ring.get()).getLastForegroundNotification();
        assertEquals("hyodong.answer", saved(call.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class)).getAction());
        assertEquals("hyodong.decline", saved(call.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class)).getAction());
        Intent screen = saved(call.fullScreenIntent);
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(id, screen.getStringExtra("callId"));
        // screenRing is false because the service itself rings and vibrates; the default of true
        // makes the check fail if the extra is missing.
        assertFalse(screen.getBooleanExtra("screenRing", true));
        assertTrue(shadowOf(vibrator).isVibrating());

        // A repeated start must not stop the ring; only the expiry 30 s after delivery does, and
        // idling 31 s crosses it.
        ring.startCommand(0, 2);
        assertFalse(shadowOf(ring.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(shadowOf(ring.get()).isStoppedBySelf());
    }

    @Test
    public void refusedRingServicePostsTheFallbackNotification() {
        deliver("incoming", null, System.currentTimeMillis() + 30_000, true);
        Notification fallback = shadowOf(notifications).getNotification(id, 1);
        assertNotNull(fallback);
        assertNull(fallback.getGroup());
        // With no ring service, the screen must ring itself, so its intent carries screenRing
        // true; the default of false keeps a missing extra from passing.
        assertTrue(saved(fallback.fullScreenIntent).getBooleanExtra("screenRing", false));
    }

    @Test
    public void expiredVisibleOrJustCancelledCallsDoNotRing() {
        // An expiry already past starts nothing.
        deliver("incoming", null, System.currentTimeMillis() - 1, false);
        assertNull(shadowOf(app).getNextStartedService());
        // While appVisible is true, no ring service is started either.
        MainActivity.appVisible = true;
        deliver("incoming", null, System.currentTimeMillis() + 30_000, false);
        assertNull(shadowOf(app).getNextStartedService());

        MainActivity.appVisible = false;
        // After a cancel that arrives before the message, the push service still starts the ring
        // service, but it stops itself without posting a foreground notification.
        IncomingRingService.cancel(id);
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<IncomingRingService> ring = ringFromMessage();
        assertTrue(shadowOf(ring.get()).isStoppedBySelf());
        assertNull(shadowOf(ring.get()).getLastForegroundNotification());
    }

    @Test
    public void callScreenAnswersThroughMainActivity() {
        // The refused ring service leaves the screen with screenRing true.
        deliver("incoming", null, System.currentTimeMillis() + 30_000, true);
        Intent screenIntent = saved(shadowOf(notifications).getNotification(id, 1).fullScreenIntent);
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, screenIntent).setup().get();
        // Opening the screen removes the fallback notice and starts the vibration in its place.
        assertNull(shadowOf(notifications).getNotification(id, 1));
        assertTrue(shadowOf(vibrator).isVibrating());
        // The buttons are found by position in the screen's root layout: child 1 answers and child
        // 2 declines.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        Button answer = (Button) layout.getChildAt(1);
        assertEquals("통화 받기", answer.getText().toString());
        assertEquals("거절", ((Button) layout.getChildAt(2)).getText().toString());

        answer.performClick();
        assertTrue(screen.isFinishing());
        // Answering starts an activity with the answer action; feeding that intent to a new
        // MainActivity shows it ending as the answer-call fragment on the start page.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("hyodong.answer", opened.getAction());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        assertEquals("https://app.example/#answer-call=" + id,
                shadowOf(MainActivityTest.web(main)).getLastLoadedUrl());
    }

    @Test
    public void callScreenClosesAtExpiry() {
        // The expiry is 5 s away as a long extra, and idling 6 s passes it with no ring service
        // involved.
        Intent screenIntent = new Intent(app, IncomingCallActivity.class).putExtra("callId", id)
                .putExtra("expires", System.currentTimeMillis() + 5_000);
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, screenIntent).setup().get();
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(screen.isFinishing());
    }
}
