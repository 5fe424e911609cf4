/*
 * Drives the activity's update flow against the local UpdateServer. Each test publishes a real APK
 * built by aapt together with a version JSON that carries the versionCode, versionName, download
 * URL and SHA-256 digest. It then reports a finished page load and reads back the dialog, the
 * started intents and the updater's state. The page's idle checks are answered true through the
 * WebView shadow. The updater's private busy and nextCheck fields are read by reflection to wait
 * for its worker and to see when it plans to look again. Setup marks the installed app as signed
 * by cafe, so a wrong digest, the signer beef or versionCode 13 each test a path where no update
 * is offered.
 */
package kr.co.lanvomex.fieldsupport;

import static kr.co.lanvomex.fieldsupport.MainActivityTest.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The URI the install intent must carry; the last test shows its provider serves only
     * app-update.apk from the cache dir, and only for reading.
     */
    private static final Uri UPDATE = Uri.parse("content://kr.co.lanvomex.fieldsupport.update/app-update.apk");
    private final PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private UpdateServer server;
    private MainActivity activity;
    /**
     * Kept across pageIdle calls within one test, so each JavaScript evaluation gets exactly one
     * reply.
     */
    private ValueCallback<String> answered;

    /**
     * One signature made from hex text such as cafe; tests compare signers only through values
     * built this way.
     */
    private static SigningInfo signers(String hex) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] { new Signature(hex) });
        return info;
    }

    @Before
    public void start() throws Exception {
        server = new UpdateServer();
        // Set before launch, so an update published with cafe matches the installed app and one
        // published with beef does not.
        shadowOf(packages).getInternalMutablePackageInfo("kr.co.lanvomex.fieldsupport").signingInfo = signers("cafe");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.close();
    }

    /** Builds this package at versionCode with aapt and serves it with its release metadata. */
    private byte[] publish(long versionCode, String signer, boolean goodChecksum) throws Exception {
        // Named by versionCode, so builds of different versions never overwrite each other.
        File apk = new File("target/update-" + versionCode + ".apk");
        // --replace-version makes aapt write the given versionCode over the manifest's own. aapt
        // and the framework path must exist on the host, or the exit-code assertion below fails.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml",
                "-S", "src/main/res", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getPath(), "--version-code", String.valueOf(versionCode), "--replace-version")
                .inheritIO().start();
        assertEquals(0, aapt.waitFor());
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // The host's word on what the archive holds: parsed for real, its signers as given.
        PackageInfo info = packages.getPackageArchiveInfo(apk.getPath(), 0);
        info.signingInfo = signers(signer);
        // Registered for app-update.part in the cache dir, so an archive lookup on that path
        // returns this info with the chosen signer.
        shadowOf(packages).setPackageArchiveInfo(
                new File(activity.getCacheDir(), "app-update.part").getAbsolutePath(), info);
        StringBuilder sha256 = new StringBuilder();
        // Lower-case hex with two digits per byte, 64 characters in all; a byte of 0x0a gives 0a.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha256.append(String.format("%02x", b));
        server.files.put("/android-version.json", new JSONObject().put("versionCode", versionCode)
                .put("versionName", "1.4").put("url", "https://updates.example/app.apk")
                .put("sha256", goodChecksum ? sha256.toString() : sha256.reverse().toString())
                .toString().getBytes(StandardCharsets.UTF_8));
        // The JSON's URL points at updates.example/app.apk, which reaches this entry by its path
        // /app.apk.
        server.files.put("/app.apk", bytes);
        return bytes;
    }

    /** The page finishes loading and answers each idle check with true; the worker is waited for. */
    private AlertDialog pageIdle() throws Exception {
        WebView web = web(activity);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://app.example/");
        Object updater = ReflectionHelpers.getField(activity, "updater");
        // Runs at least twice, then keeps going while busy is true, for up to 600 rounds of 20 ms
        // or more. A stuck worker therefore ends the wait after at least 12 s instead of hanging
        // the test.
        for (int i = 0; i < 2 || (boolean) ReflectionHelpers.getField(updater, "busy") && i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ValueCallback<String> callback = shadowOf(web).getLastEvaluatedJavascriptCallback();
            // A callback different from the last one means a new idle check was evaluated; one
            // already answered is skipped.
            if (callback != answered) {
                answered = callback;
                callback.onReceiveValue("true");
            }
            Thread.sleep(20);
        }
        // Null when no dialog has been shown since the test began, which the failure cases rely
        // on.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private long nextCheckIn() {
        Object updater = ReflectionHelpers.getField(activity, "updater");
        // Milliseconds until the updater's next check, taken from its wall-clock nextCheck;
        // negative once that time has passed.
        return (long) ReflectionHelpers.getField(updater, "nextCheck") - System.currentTimeMillis();
    }

    @Test
    public void verifiedUpdateIsOfferedAndInstalledThroughTheProvider() throws Exception {
        // With permission granted, the click must start the installer intent directly.
        shadowOf(packages).setCanRequestPackageInstalls(true);
        byte[] apk = publish(14, "cafe", true);
        AlertDialog dialog = pageIdle();
        assertTrue(shadowOf(dialog).getTitle().toString().endsWith(" 1.4"));
        assertEquals("업데이트", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(UPDATE, install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The provider must hand out exactly the bytes that were published.
        try (InputStream in = resolver.openInputStream(UPDATE)) {
            assertArrayEquals(apk, in.readAllBytes());
        }

        // Offered again from the verified file, without downloading; installs not allowed.
        int requests = server.requests;
        shadowOf(packages).setCanRequestPackageInstalls(false);
        AlertDialog again = pageIdle();
        assertNotSame(dialog, again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(requests, server.requests);
        // Without permission, the same click opens this package's unknown-sources settings page
        // instead of the installer.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:kr.co.lanvomex.fieldsupport", settings.getDataString());
    }

    @Test
    public void updatesThatFailACheckAreNotOffered() throws Exception {
        publish(14, "cafe", false);
        assertNull(pageIdle());
        assertFalse(new File(activity.getCacheDir(), "app-update.apk").exists());
        // After a failed check the next try comes soon, within 5 minutes (300 000 ms).
        assertTrue(nextCheckIn() > 0 && nextCheckIn() <= 300_000);

        // A fresh activity brings a fresh updater; publish replaces the server's files in place.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        publish(14, "beef", true);
        assertNull(pageIdle());
        assertFalse(new File(activity.getCacheDir(), "app-update.apk").exists());

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        publish(13, "cafe", true);
        assertNull(pageIdle());
        // versionCode 13 is no newer than the installed app, so the next check is pushed past the
        // 5-minute retry window.
        assertTrue(nextCheckIn() > 300_000);
    }

    @Test
    public void updateProviderServesOnlyItsFileReadOnly() throws Exception {
        // Written directly, with no download, so the provider is tested on its own.
        Files.write(new File(activity.getCacheDir(), "app-update.apk").toPath(), new byte[] { 1, 2, 3 });
        assertEquals("application/vnd.android.package-archive", resolver.getType(UPDATE));
        try (InputStream in = resolver.openInputStream(UPDATE)) {
            assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
        }
        Uri other = Uri.parse("content://kr.co.lanvomex.fieldsupport.update/app-update.part");
        // Any other name in the cache dir is refused, even the partial download.
        assertThrows(IllegalArgumentException.class, () -> resolver.openInputStream(other));
        // Opening the file for writing throws, so a client of the provider can only read it.
        assertThrows(SecurityException.class, () -> resolver.openOutputStream(UPDATE));
    }
}
