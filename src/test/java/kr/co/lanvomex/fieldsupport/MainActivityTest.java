/*
 * Tests MainActivity's WebView shell. It loads the app origin with restricted settings, blocks
 * navigation elsewhere and gates microphone access behind both origin and runtime permission. It
 * also exposes two JavaScript bridges for call sounds, audio routing, exit, push tokens and
 * settings. The helpers reach the WebView the activity places as the first child of its content
 * view and call bridge methods reflectively, as page script would. Permission results are fed back
 * through answer(), with request code 1 for the microphone and 3 for notifications. Outcomes are
 * read from the last loaded URL or the last evaluated script.
 */
package kr.co.lanvomex.fieldsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A lowercase UUID-shaped call id; callIntentsWithAnInvalidIdOrActionAreIgnored shows the
     * uppercase form is rejected.
     */
    static final String CALL = "0123abcd-0000-4000-8000-0123456789ab";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    static WebView web(MainActivity activity) {
        // Relies on the WebView being the content view's first child; IncomingCallTest and
        // PhotoTest use this too.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls a bridge method as the page's JavaScript would. */
    static void js(MainActivity activity, String bridge, String method, Object... args) throws Exception {
        Object target = shadowOf(web(activity)).getJavascriptInterface(bridge);
        // Every declared method with the name is invoked with the same arguments, so same-named
        // overloads would all run. Reflection unboxes the primitive arguments, and a wrong
        // argument count throws IllegalArgumentException.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                // setAccessible lets the call reach a bridge class or method that is not public.
                m.setAccessible(true);
                m.invoke(target, args);
            }
        }
    }

    static String lastScript(MainActivity activity) {
        return shadowOf(web(activity)).getLastEvaluatedJavascript();
    }

    /** The system's answer to a permission request, as it reaches the activity. */
    static void answer(MainActivity activity, int code, String permission, int result) {
        // Goes through the activity's result dispatch under the key the framework uses for
        // requestPermissions, so the permission callback runs with one name and one result.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", code,
                Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { permission })
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A page's permission request, as the WebView hands it to the chrome client. */
    static final class Request extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        /**
         * Stays null while unanswered, becomes true once granted and false once denied, so a held
         * request can be told from a refused one.
         */
        Boolean granted;

        Request(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = true; }
        @Override public void deny() { granted = false; }
    }

    private static boolean blocked(MainActivity activity, String url) {
        // A main-frame GET with a user gesture, as a tapped link arrives.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // A true result means the client took over the load, so the URL does not open in the
        // WebView.
        return shadowOf(web(activity)).getWebViewClient().shouldOverrideUrlLoading(web(activity), request);
    }

    @Test
    public void launchOpensTheAppInALockedDownWebView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = web(controller.get());
        // The application id matters because the full-screen settings intent and the capture
        // authority are built from it.
        assertEquals("kr.co.lanvomex.fieldsupport", controller.get().getPackageName());
        assertEquals("https://app.example/", shadowOf(web).getLastLoadedUrl());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        // The WebView's own user agent is kept, with a fixed app token appended at the end.
        assertTrue(settings.getUserAgentString().endsWith(" HyodongFieldAndroid/1.3"));
        assertNotNull(shadowOf(web).getJavascriptInterface("HyodongCallSounds"));
        assertNotNull(shadowOf(web).getJavascriptInterface("HyodongNativePush"));

        // The system bar insets become WebView padding, top 24 and bottom 48 here.
        web.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        assertEquals(24, web.getPaddingTop());
        assertEquals(48, web.getPaddingBottom());

        // Saved state carries the WebView history, so the recreated activity reloads the last page
        // rather than the start URL.
        shadowOf(web).pushEntryToHistory("https://app.example/#tasks");
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertEquals("https://app.example/#tasks", shadowOf(web(restored)).getLastLoadedUrl());
    }

    @Test
    public void onlyLinksToTheAppOriginLoad() {
        MainActivity activity = launch();
        assertFalse(blocked(activity, "https://app.example/issues/7"));
        // The explicit default port 443 counts as the app origin. Plain http, another host, a host
        // that only begins with the app host, port 8443 and user info in the authority all do not.
        assertFalse(blocked(activity, "https://app.example:443/"));
        assertTrue(blocked(activity, "http://app.example/"));
        assertTrue(blocked(activity, "https://other.example/"));
        assertTrue(blocked(activity, "https://app.example.other.example/"));
        assertTrue(blocked(activity, "https://app.example:8443/"));
        assertTrue(blocked(activity, "https://user@app.example/"));
    }

    @Test
    public void microphoneIsAskedForThenGrantedByTheAnswer() {
        MainActivity activity = launch();
        Request held = new Request("https://app.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // With the runtime permission already held, the page's request is granted at once.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(web(activity)).getWebChromeClient().onPermissionRequest(held);
        assertEquals(true, held.granted);

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Request asked = new Request("https://app.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Without the permission, the request is held (granted stays null) while RECORD_AUDIO is
        // asked of the system; the answer under request code 1 then grants it.
        shadowOf(web(activity)).getWebChromeClient().onPermissionRequest(asked);
        assertNull(asked.granted);
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answer(activity, 1, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        assertEquals(true, asked.granted);
    }

    @Test
    public void microphoneRequestsOutsideTheRuleAreDenied() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The chrome client is fetched once, so every request below shares the same instance and
        // its single held slot.
        android.webkit.WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        Request foreign = new Request("https://other.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        Request camera = new Request("https://app.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // Another origin, or any resource other than audio capture, is denied without asking.
        chrome.onPermissionRequest(foreign);
        chrome.onPermissionRequest(camera);
        assertEquals(false, foreign.granted);
        assertEquals(false, camera.granted);

        Request first = new Request("https://app.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        Request second = new Request("https://app.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(first);
        // Only one request is held at a time, so a second one while the first waits is denied at
        // once.
        chrome.onPermissionRequest(second);
        assertEquals(false, second.granted);
        // Refused answer denies; a cancelled request is forgotten.
        answer(activity, 1, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        assertEquals(false, first.granted);
        Request cancelled = new Request("https://app.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(cancelled);
        chrome.onPermissionRequestCanceled(cancelled);
        answer(activity, 1, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        assertNull(cancelled.granted);
        // One still pending when the activity goes away is denied.
        Request pending = new Request("https://app.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(pending);
        controller.pause().stop().destroy();
        assertEquals(false, pending.granted);
    }

    @Test
    public void callIntentsTellThePageAndDismissTheRing() {
        // The incoming notice is posted first so the answer intent can be seen cancelling it.
        notifications.notify(CALL, 1, IncomingCallService.notification(app, CALL, System.currentTimeMillis() + 30_000, true, true));
        Intent answer = new Intent("hyodong.answer").putExtra("callId", CALL);
        // An answer intent at launch replaces the plain start URL with the start URL plus an
        // answer-call fragment.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, answer).setup();
        assertEquals("https://app.example/#answer-call=" + CALL, shadowOf(web(controller.get())).getLastLoadedUrl());
        assertNull(shadowOf(notifications).getNotification(CALL, 1));

        // A decline reaching the running activity through onNewIntent does not reload the page; it
        // sets location.hash by script, with the id quoted as a string literal.
        controller.newIntent(new Intent("hyodong.decline").putExtra("callId", CALL));
        assertEquals("location.hash=\"#decline-call=" + CALL + "\"", lastScript(controller.get()));
    }

    @Test
    public void callIntentsWithAnInvalidIdOrActionAreIgnored() {
        // An uppercase id fails the id check, and another action with a valid id is ignored, so
        // both keep the plain start URL.
        MainActivity upper = Robolectric.buildActivity(MainActivity.class,
                new Intent("hyodong.answer").putExtra("callId", CALL.toUpperCase())).setup().get();
        assertEquals("https://app.example/", shadowOf(web(upper)).getLastLoadedUrl());
        MainActivity other = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW).putExtra("callId", CALL)).setup().get();
        assertEquals("https://app.example/", shadowOf(web(other)).getLastLoadedUrl());
    }

    @Test
    public void callSoundsPlayOnlyWhileStarted() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // start(true) vibrates, and stop cancels the vibrator.
        js(activity, "HyodongCallSounds", "start", true);
        assertTrue(shadowOf(vibrator).isVibrating());
        js(activity, "HyodongCallSounds", "stop");
        assertTrue(shadowOf(vibrator).isCancelled());

        // startPulses(false, 2500) plays ringtone tones through the main looper; three seconds of
        // idling must yield exactly three.
        js(activity, "HyodongCallSounds", "startPulses", false, 2500);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        assertEquals(3, tones.stream().filter(t -> t.type() == ToneGenerator.TONE_SUP_RINGTONE).count());

        // After onStop, a new pulse request plays nothing, so no tone starts while the activity is
        // stopped.
        controller.pause().stop();
        int before = ShadowToneGenerator.getPlayedTones().size();
        js(activity, "HyodongCallSounds", "startPulses", false, 5000);
        assertEquals(before, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void stopCallAlertCancelsRingNotificationAndScreen() throws Exception {
        MainActivity activity = launch();
        long expires = System.currentTimeMillis() + 30_000;
        // The ring service is built directly with a long expiry extra rather than from a push
        // message.
        Intent ring = new Intent(app, IncomingRingService.class)
                .putExtra("callId", CALL).putExtra("expires", expires);
        ServiceController<IncomingRingService> service = Robolectric.buildService(IncomingRingService.class, ring)
                .create().startCommand(0, 1);
        notifications.notify(CALL, 1, IncomingCallService.notification(app, CALL, expires, true, true));
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class,
                new Intent().putExtra("callId", CALL).putExtra("expires", expires)).setup().get();

        // The page's stopCallAlert for one call id stops the ring service, cancels that call's
        // notice and closes its screen; idling first lets any posted main-thread work run.
        js(activity, "HyodongCallSounds", "stopCallAlert", CALL);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(notifications).getNotification(CALL, 1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void earpieceRoutesTheCallAndRestoresTheSavedMode() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        // The earpiece is the only available communication device, so useEarpiece(true) has one to
        // select.
        shadowOf(audio).setAvailableCommunicationDevices(List.of(earpiece));
        // A ringtone starting mode, rather than normal, shows that turning the earpiece off
        // restores the saved mode and not a fixed default.
        audio.setMode(AudioManager.MODE_RINGTONE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        js(controller.get(), "HyodongCallSounds", "useEarpiece", true);
        // The second useEarpiece(true) must keep the first saved mode. Saving again would store
        // MODE_IN_COMMUNICATION and restore that instead of MODE_RINGTONE.
        js(controller.get(), "HyodongCallSounds", "useEarpiece", true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(earpiece, audio.getCommunicationDevice());
        js(controller.get(), "HyodongCallSounds", "useEarpiece", false);
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        assertNull(audio.getCommunicationDevice());

        js(controller.get(), "HyodongCallSounds", "useEarpiece", true);
        // Destroying the activity while it is routed to the earpiece restores the saved mode as
        // well.
        controller.pause().stop().destroy();
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
    }

    @Test
    public void exitAppFinishesOnlyOnTheAppOrigin() throws Exception {
        MainActivity activity = launch();
        // exitApp is ignored while the WebView shows another origin and finishes the activity only
        // on the app origin.
        web(activity).loadUrl("https://other.example/");
        js(activity, "HyodongCallSounds", "exitApp");
        assertFalse(activity.isFinishing());
        web(activity).loadUrl("https://app.example/");
        js(activity, "HyodongCallSounds", "exitApp");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushTokenReachesThePage() throws Exception {
        MainActivity activity = launch();
        // The token task's result is read directly, and the same token must appear in the page
        // event.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        js(activity, "HyodongNativePush", "token", 7, false);
        // The reply is a window CustomEvent carrying the page's request number and the token as a
        // quoted string.
        assertEquals("window.dispatchEvent(new CustomEvent('hyodong-native-push',{detail:{request:7,token:\""
                + token + "\"}}))", lastScript(activity));
    }

    @Test
    public void pushTokenWithNotificationsOffAsksOrAnswersEmpty() throws Exception {
        MainActivity activity = launch();
        shadowOf(notifications).setNotificationsEnabled(false);
        // With notifications off and asking not allowed, request 1 is answered at once with an
        // empty token.
        js(activity, "HyodongNativePush", "token", 1, false);
        assertTrue(lastScript(activity).contains("{request:1,token:\"\"}"));

        // With asking allowed, POST_NOTIFICATIONS is requested and request 2 stays open; the grant
        // under request code 3 then answers it with the real token.
        js(activity, "HyodongNativePush", "token", 2, true);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(notifications).setNotificationsEnabled(true);
        answer(activity, 3, Manifest.permission.POST_NOTIFICATIONS, PackageManager.PERMISSION_GRANTED);
        assertTrue(lastScript(activity).contains("{request:2,token:\""
                + FirebaseMessaging.getInstance().getToken().getResult() + "\"}"));

        // On another origin, request 4 gets no reply event at all.
        web(activity).loadUrl("https://other.example/");
        js(activity, "HyodongNativePush", "token", 4, false);
        assertFalse(lastScript(activity).contains("request:4"));
    }

    @Test
    public void fullScreenSettingsOpenWhenNotAllowed() throws Exception {
        MainActivity activity = launch();
        js(activity, "HyodongNativePush", "openFullScreenSettings");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The settings screen is opened for this package through a package data URI.
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.getAction());
        assertEquals("package:kr.co.lanvomex.fieldsupport", settings.getDataString());
    }

    @Test
    public void backGoesToThePageOnTheAppOriginOnly() {
        MainActivity activity = launch();
        // On the app origin, back goes to the page's optional hyodongBack function and the
        // activity stays; on another origin, back finishes it.
        activity.onBackPressed();
        assertEquals("window.hyodongBack?.()", lastScript(activity));
        assertFalse(activity.isFinishing());
        web(activity).loadUrl("https://other.example/");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
