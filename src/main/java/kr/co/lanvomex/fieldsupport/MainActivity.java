/*
 * Hosts one full-screen WebView that only loads the HTTPS app host, and connects pages there to
 * native features: microphone grants, camera or gallery images, call sounds and earpiece routing,
 * push tokens and call notification actions. Bridge methods and most callbacks check that the
 * loaded page is on the app origin before they act. A request that needs a system dialog waits in
 * a field (microphone, imageCallback, pendingPushRequest) until onRequestPermissionsResult or
 * onActivityResult resolves it. Results reach the page through evaluateJavascript, either by
 * setting location.hash or by dispatching a custom event.
 */
package kr.co.lanvomex.fieldsupport;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Insets;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String HOST = "app.example";
    /**
     * Request codes shared by requestPermissions and startActivityForResult; IMAGE serves both
     * camera and picker, so onActivityResult tells them apart by whether capture is set.
     */
    private static final int MICROPHONE = 1;
    private static final int IMAGE = 2;
    private static final int NOTIFICATIONS = 3;
    private final CallRing sounds = new CallRing();
    /**
     * Every image URI handed to the page is kept here so onDestroy can delete it.
     */
    private final List<Uri> captures = new ArrayList<>();
    private WebView web;
    /**
     * Holds at most one open file chooser; while it is non-null, new choosers are refused and
     * whenIdle does nothing.
     */
    private ValueCallback<Uri[]> imageCallback;
    private PermissionRequest microphone;
    private AppUpdater updater;
    /**
     * Output URI of a camera capture in progress; cleared once it is handed over or discarded.
     */
    private Uri capture;
    /**
     * Null means the earpiece route is not active, so the boxed type doubles as an "already
     * switched" flag.
     */
    private Integer previousAudioMode;
    private boolean previousSpeakerphone;
    private boolean visible;
    /**
     * Static and volatile so code outside this instance and off the UI thread can read whether the
     * activity is started.
     */
    static volatile boolean appVisible;
    /**
     * Page request id waiting on the notification permission dialog; 0 means none.
     */
    private int pendingPushRequest;

    private static boolean isAppOrigin(Uri uri) {
        return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        updater = new AppUpdater(this);
        // On Android 11 and later the window draws behind the system bars, and the listener below
        // pads the WebView by bars, keyboard and cutout so content stays visible; on older
        // versions padding is left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        setContentView(web = new WebView(this));
        web.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets s = insets.getInsets(
                        WindowInsets.Type.systemBars()
                        | WindowInsets.Type.ime()
                        | WindowInsets.Type.displayCutout());
                v.setPadding(s.left, s.top, s.right, s.bottom);
            }
            // Insets are returned unconsumed so the WebView still receives them.
            return insets;
        });

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Appends an app marker to the default user agent instead of replacing it.
        settings.setUserAgentString(settings.getUserAgentString() + " HyodongFieldAndroid/1.3");
        // These bridges are reachable from any page the WebView shows, which is why each of their
        // methods checks the origin itself.
        web.addJavascriptInterface(new CallSounds(), "HyodongCallSounds");
        web.addJavascriptInterface(new NativePush(), "HyodongNativePush");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // After each page load an update check is attempted, but only if the page reports
                // that it is idle.
                whenIdle(updater::check);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so any URL off the app origin is simply
                // not loaded.
                return !isAppOrigin(request.getUrl());
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                String[] resources = request.getResources();
                // Grants only a request for exactly one resource, audio capture, from the app
                // origin while no other request waits; a combined audio and video request is
                // denied.
                if (isAppOrigin(request.getOrigin()) && resources.length == 1
                        && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resources[0])
                        && microphone == null) {
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        request.grant(resources);
                    } else {
                        // Parked until the runtime permission dialog answers in
                        // onRequestPermissionsResult.
                        microphone = request;
                        requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, MICROPHONE);
                    }
                } else {
                    request.deny();
                }
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // Clearing it prevents a later dialog result from granting a request the page
                // already withdrew.
                if (microphone == request) microphone = null;
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // A second chooser, or a chooser from an off-origin page, is answered with null at
                // once; true is still returned because the callback has been consumed.
                if (imageCallback != null || view.getUrl() == null
                        || !isAppOrigin(Uri.parse(view.getUrl()))) {
                    callback.onReceiveValue(null);
                    return true;
                }
                imageCallback = callback;
                // When the input asks for capture and a camera starts, the gallery picker is
                // skipped; if the camera fails to start, the picker is used instead.
                if (params.isCaptureEnabled() && startCamera()) return true;
                try {
                    Intent picker = new Intent(Intent.ACTION_GET_CONTENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("image/*");
                    startActivityForResult(picker, IMAGE);
                } catch (android.content.ActivityNotFoundException e) {
                    // With no picker app available the callback is resolved with null so the
                    // page's input is not left waiting.
                    finishImage(null);
                }
                return true;
            }
        });
        // A call action from the launching intent takes precedence; otherwise saved WebView state
        // is restored, and when restoreState returns null the site root is loaded.
        if (!openCallIntent(getIntent()) && (saved == null || web.restoreState(saved) == null)) {
            web.loadUrl("https://" + HOST + "/");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openCallIntent(intent);
    }

    /**
     * Returns true only for the answer or decline action with an id that IncomingCallService.valid
     * accepts, dismisses that call, and passes the action to the page as a hash. Answering id 42
     * yields "#answer-call=42": with nothing loaded yet, the root is loaded with that hash; on an
     * app-origin page location.hash is set; on any other page nothing is sent, though true is
     * still returned.
     */
    private boolean openCallIntent(Intent intent) {
        String id = intent.getStringExtra("callId");
        if (!IncomingCallService.valid(id)) return false;
        boolean decline = "hyodong.decline".equals(intent.getAction());
        boolean answer = "hyodong.answer".equals(intent.getAction());
        if (!decline && !answer) return false;
        IncomingCallService.dismiss(this, id);
        String hash = (decline ? "#decline-call=" : "#answer-call=") + id;
        if (web.getUrl() == null) {
            web.loadUrl("https://" + HOST + "/" + hash);
        } else if (isAppOrigin(Uri.parse(web.getUrl()))) {
            // JSONObject.quote turns the hash into a quoted, escaped string literal for the
            // script.
            web.evaluateJavascript("location.hash=" + JSONObject.quote(hash), null);
        }
        return true;
    }

    /**
     * Picks a random JPEG URI under the capture authority and passes it both as EXTRA_OUTPUT and
     * as ClipData, so the read and write grant flags apply to it in the camera app. Any
     * RuntimeException, including a missing camera app, deletes the URI and returns false.
     */
    private boolean startCamera() {
        try {
            capture = Uri.parse("content://kr.co.lanvomex.fieldsupport.capture/"
                    + UUID.randomUUID() + ".jpg");
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, capture);
            camera.setClipData(ClipData.newRawUri("photo", capture));
            camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(camera, IMAGE);
            return true;
        } catch (RuntimeException e) {
            discardCapture();
            return false;
        }
    }

    private void discardCapture() {
        if (capture != null) {
            getContentResolver().delete(capture, null, null);
            capture = null;
        }
    }

    /**
     * The field is cleared before the callback runs so the same chooser can never be answered
     * twice; a null result becomes a null array, which cancels the page's selection.
     */
    private void finishImage(Uri result) {
        ValueCallback<Uri[]> callback = imageCallback;
        imageCallback = null;
        if (callback != null) {
            callback.onReceiveValue(result == null ? null : new Uri[] { result });
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != IMAGE) return;
        Uri output = null;
        // A successful result while capture is set is always treated as the camera photo, which is
        // then kept in captures for deletion later.
        if (result == RESULT_OK && capture != null) {
            output = capture;
            captures.add(capture);
            capture = null;
        } else if (result == RESULT_OK && data != null) {
            Uri picked = data.getData();
            // Some pickers return the choice only in ClipData, so the first item is used when
            // getData is null.
            if (picked == null && data.getClipData() != null
                    && data.getClipData().getItemCount() > 0) {
                picked = data.getClipData().getItemAt(0).getUri();
            }
            // Only content URIs are converted; conversion finishes asynchronously, so this path
            // returns without answering the callback.
            if (picked != null && ContentResolver.SCHEME_CONTENT.equals(picked.getScheme())) {
                discardCapture();
                prepareGalleryImage(picked);
                return;
            }
        }
        // Cancelled or unusable results delete any unused capture and answer the page with null.
        discardCapture();
        finishImage(output);
    }

    /**
     * Decodes the chosen image on a background thread, scales it so its longer side is at most
     * 1600 pixels, flattens it onto white and writes it as JPEG quality 90 into the cache
     * directory. The same random token names the cache file and the path of the URI handed to the
     * page.
     */
    private void prepareGalleryImage(Uri source) {
        new Thread(() -> {
            String token = UUID.randomUUID() + ".jpg";
            File destination = new File(getCacheDir(), token);
            boolean prepared = false;
            Bitmap image = null, output = null;
            try {
                ImageDecoder.Source picked = ImageDecoder.createSource(
                        getContentResolver(), source);
                image = ImageDecoder.decodeBitmap(picked, (decoder, info, unused) -> {
                    int width = info.getSize().getWidth();
                    int height = info.getSize().getHeight();
                    // For 4000 by 3000 the scale is 0.4, giving 1600 by 1200; for 800 by 600 it
                    // stays 1.0, so images are never enlarged. Each side is at least 1.
                    double scale = Math.min(1.0, 1600.0 / Math.max(width, height));
                    decoder.setTargetSize(Math.max(1, (int) Math.round(width * scale)),
                            Math.max(1, (int) Math.round(height * scale)));
                    // A software bitmap is needed because the result is drawn onto a software
                    // Canvas below.
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                });
                output = Bitmap.createBitmap(image.getWidth(), image.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                canvas.drawColor(Color.WHITE); // Remove transparency before JPEG conversion.
                canvas.drawBitmap(image, 0, 0, null);
                try (FileOutputStream stream = new FileOutputStream(destination)) {
                    if (!output.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
                        throw new IOException("Unable to encode image");
                    }
                }
                prepared = true;
            } catch (Exception | OutOfMemoryError e) {
                destination.delete();
            } finally {
                if (image != null) image.recycle();
                if (output != null) output.recycle();
            }
            // Copied into a final local so the UI-thread lambda can read it.
            boolean success = prepared;
            runOnUiThread(() -> {
                // If the activity is going away, onDestroy has already answered the chooser, so
                // only the file is removed.
                if (isFinishing() || isDestroyed()) {
                    destination.delete();
                    return;
                }
                if (success) {
                    Uri converted = Uri.parse("content://"
                            + "kr.co.lanvomex.fieldsupport.capture/" + token);
                    captures.add(converted);
                    finishImage(converted);
                } else {
                    Toast.makeText(MainActivity.this,
                            "저장된 사진을 읽지 못했습니다. 사진을 기기에 내려받은 뒤 다시 선택해 주세요.",
                            Toast.LENGTH_LONG).show();
                    finishImage(null);
                }
            });
        }, "hyodong-gallery").start();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // The dialog's grant array is not used; the current notifications-enabled state decides
        // between fetching a token and delivering an empty one, and the stored request id is
        // consumed first.
        if (request == NOTIFICATIONS) {
            int pushRequest = pendingPushRequest;
            pendingPushRequest = 0;
            if (getSystemService(NotificationManager.class).areNotificationsEnabled()) {
                requestPushToken(pushRequest);
            } else {
                deliverPushToken(pushRequest, "");
            }
            return;
        }
        if (request != MICROPHONE) return;
        PermissionRequest pending = microphone;
        if (pending != null) {
            microphone = null;
            // The microphone is granted only when the single requested permission came back
            // granted; otherwise the parked request is denied, and with nothing parked the result
            // is ignored.
            if (results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED) {
                pending.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
            } else {
                pending.deny();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves WebView history so onCreate can restore it after recreation.
        web.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // On a blank or off-origin page Back does the default; on the app page it is handed to the
        // page's back handler, and if the page defines none, nothing happens.
        if (web.getUrl() == null || !isAppOrigin(Uri.parse(web.getUrl()))) {
            super.onBackPressed();
            return;
        }
        web.evaluateJavascript("window.hyodongBack?.()", null);
    }

    /**
     * A failed token fetch is reported to the page as an empty string.
     */
    private void requestPushToken(int request) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> deliverPushToken(request,
                        task.isSuccessful() ? task.getResult() : ""));
    }

    private void deliverPushToken(int request, String token) {
        // The event carries the page's request id back so the page can match it; off-origin pages
        // receive nothing.
        if (web.getUrl() == null || !isAppOrigin(Uri.parse(web.getUrl()))) return;
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent(" +
                "'hyodong-native-push',{detail:{request:" + request +
                ",token:" + JSONObject.quote(token) + "}}))", null);
    }

    /**
     * WebView calls these methods off the UI thread, so each hands its work to runOnUiThread
     * before touching the WebView or activity fields.
     */
    private final class CallSounds {
        @android.webkit.JavascriptInterface
        public void start(boolean incoming) {
            // Plays for a fixed 60000 milliseconds.
            startPulses(incoming, 60000);
        }

        @android.webkit.JavascriptInterface
        public void startPulses(boolean incoming, int durationMs) {
            runOnUiThread(() -> {
                // Sound starts only while the activity is started and showing the app origin,
                // matching onStop, which silences it.
                if (visible && web.getUrl() != null
                        && isAppOrigin(Uri.parse(web.getUrl()))) {
                    sounds.start(MainActivity.this, incoming, durationMs);
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void stop() {
            runOnUiThread(MainActivity.this::stopCallSound);
        }

        @android.webkit.JavascriptInterface
        public void stopCallAlert(String callId) {
            runOnUiThread(() -> {
                if (web.getUrl() == null || !isAppOrigin(Uri.parse(web.getUrl()))) return;
                stopCallSound();
                // With a non-empty id, also cancels the ring service, the notification posted with
                // that id as tag and 1 as id, and the incoming call screen.
                if (callId != null && !callId.isEmpty()) {
                    IncomingRingService.cancel(callId);
                    getSystemService(NotificationManager.class)
                            .cancel(callId, 1);
                    IncomingCallActivity.cancel(callId);
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void useEarpiece(boolean active) {
            runOnUiThread(() -> {
                // Turning the earpiece on requires the app origin; turning it off is always
                // allowed so the saved audio state can be restored.
                if (active && (web.getUrl() == null
                        || !isAppOrigin(Uri.parse(web.getUrl())))) return;
                setCallAudioRoute(active);
            });
        }

        @android.webkit.JavascriptInterface
        public void exitApp() {
            runOnUiThread(() -> {
                if (web.getUrl() != null && isAppOrigin(Uri.parse(web.getUrl()))) {
                    finishAndRemoveTask();
                }
            });
        }
    }

    private final class NativePush {
        @android.webkit.JavascriptInterface
        public void token(int request, boolean ask) {
            runOnUiThread(() -> {
                if (web.getUrl() == null || !isAppOrigin(Uri.parse(web.getUrl()))) return;
                NotificationManager manager = getSystemService(NotificationManager.class);
                if (manager.areNotificationsEnabled()) {
                    requestPushToken(request);
                } else if (!ask || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED) {
                    deliverPushToken(request, "");
                } else {
                    pendingPushRequest = request;
                    requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS },
                            NOTIFICATIONS);
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void openFullScreenSettings() {
            runOnUiThread(() -> {
                // Runs only on Android 14 and later, and only when full-screen notifications are
                // not yet allowed; failure to open the settings screen is ignored.
                if (web.getUrl() == null || !isAppOrigin(Uri.parse(web.getUrl()))
                        || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
                NotificationManager manager = getSystemService(NotificationManager.class);
                if (manager.canUseFullScreenIntent()) return;
                Intent settings = new Intent(
                        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + getPackageName()));
                try {
                    startActivity(settings);
                } catch (RuntimeException ignored) {
                }
            });
        }
    }

    private void stopCallSound() {
        sounds.stop();
    }

    /**
     * Activation saves the mode and speakerphone state only the first time, so repeated calls keep
     * the original values. Android 12 and later selects the built-in earpiece among communication
     * devices; earlier versions turn the speakerphone off.
     */
    private void setCallAudioRoute(boolean active) {
        AudioManager audio = getSystemService(AudioManager.class);
        if (active) {
            if (previousAudioMode == null) {
                previousAudioMode = audio.getMode();
                previousSpeakerphone = audio.isSpeakerphoneOn();
            }
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                        audio.setCommunicationDevice(device);
                        break;
                    }
                }
            } else {
                audio.setSpeakerphoneOn(false);
            }
        } else if (previousAudioMode != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audio.clearCommunicationDevice();
            } else {
                audio.setSpeakerphoneOn(previousSpeakerphone);
            }
            if (audio.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                audio.setMode(previousAudioMode);
            }
            previousAudioMode = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
        appVisible = true;
    }

    // Runs the action only while the page reports no call, recording or dictation in progress.
    void whenIdle(Runnable action) {
        // Nothing is checked while hidden, during an open chooser, while finishing, or off the app
        // origin.
        if (!visible || imageCallback != null || isFinishing() || isDestroyed() || web.getUrl() == null
                || !isAppOrigin(Uri.parse(web.getUrl()))) return;
        // The script yields true only when activeCall exists and every call, recording, invite and
        // dictation flag is falsy; evaluateJavascript returns the result JSON-encoded, hence the
        // comparison with "true".
        web.evaluateJavascript("typeof activeCall !== 'undefined' && !activeCall && !connectingCall && "
                + "!recordingPending && !shownInvite && !incoming.dataset.dictating", result -> {
            // Visibility and lifecycle are checked again because the script result arrives
            // asynchronously.
            if ("true".equals(result) && visible && !isFinishing() && !isDestroyed()) {
                action.run();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Waits 2 seconds after each resume before trying the update check.
        if (web != null) web.postDelayed(() -> whenIdle(updater::check), 2_000);
    }

    @Override
    protected void onStop() {
        visible = false;
        appVisible = false;
        // Call sounds are stopped when the activity stops, since they may only play while it is
        // started.
        stopCallSound();
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes cookies to persistent storage whenever the activity is paused.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        // Teardown restores the audio route, cancels any open chooser, denies any waiting
        // microphone request, destroys the WebView and deletes the pending capture and every image
        // handed to the page.
        setCallAudioRoute(false);
        finishImage(null);
        if (microphone != null) microphone.deny();
        web.destroy();
        discardCapture();
        for (Uri uri : captures) {
            getContentResolver().delete(uri, null, null);
        }
        super.onDestroy();
    }

}
