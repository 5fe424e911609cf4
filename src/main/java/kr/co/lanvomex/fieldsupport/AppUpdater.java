/*
 * Checks a fixed HTTPS origin for a newer build of this app, downloads and verifies the package in
 * the background, then asks the user to install it. check() starts a worker thread that reads a
 * small JSON manifest and compares its versionCode with the installed one. When the manifest is
 * newer, the thread streams the archive into the cache while hashing it, then checks the checksum,
 * package name, version and signers before renaming the file into place. The result returns
 * through runOnUiThread, which stores the file and version and calls offer() to show a dialog;
 * install() then opens the system installer or the unknown-sources setting. The busy, prompting
 * and nextCheck fields throttle these steps and keep them from overlapping.
 */
package kr.co.lanvomex.fieldsupport;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

final class AppUpdater {
    private static final String ORIGIN = "https://updates.example";
    private final MainActivity activity;
    private boolean busy;
    private boolean prompting;
    /**
     * Earliest wall-clock time in ms for the next network check: pushed 6 hours ahead when a check
     * starts and 5 minutes ahead after a failure.
     */
    private long nextCheck;
    /**
     * Verified archive waiting for installation; once it is set, later check() calls reopen the
     * prompt instead of downloading again.
     */
    private File ready;
    private String version;

    AppUpdater(MainActivity activity) {
        this.activity = activity;
    }

    void check() {
        // Skipped while a download runs, while a dialog is up, or while the activity is going
        // away.
        if (busy || prompting || activity.isFinishing() || activity.isDestroyed()) return;
        if (ready != null && ready.isFile()) {
            offer();
            return;
        }
        if (System.currentTimeMillis() < nextCheck) return;
        busy = true;
        // 21,600,000 ms is 6 hours; this wait stands when the server has nothing newer, while the
        // catch below shortens it to 5 minutes.
        nextCheck = System.currentTimeMillis() + 21_600_000L;
        new Thread(() -> {
            // Data goes to a .part name first so an incomplete or rejected download never sits
            // under the final name; the finally block deletes it.
            File part = new File(activity.getCacheDir(), "app-update.part");
            try {
                HttpURLConnection meta = open(ORIGIN + "/android-version.json");
                JSONObject json;
                try (InputStream in = meta.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Caps the manifest at 8192 bytes; a larger body fails the whole check.
                        if (out.size() + n > 8192) throw new IllegalStateException("Invalid release metadata");
                        out.write(buffer, 0, n);
                    }
                    json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                } finally {
                    meta.disconnect();
                }
                long current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
                long latest = json.getLong("versionCode");
                // Returning here still runs the finally block, so busy is cleared and the 6-hour
                // wait stays in force.
                if (latest <= current) {
                    return;
                }
                String apkUrl = json.getString("url");
                Uri uri = Uri.parse(apkUrl);
                // The archive URL must be https on the same host, with no user info and only the
                // default port or 443; open() does not follow redirects, so a redirect there also
                // fails the check.
                if (!"https".equals(uri.getScheme()) || !"updates.example".equals(uri.getHost()) || uri.getUserInfo() != null
                        || uri.getPort() != -1 && uri.getPort() != 443) throw new IllegalStateException("Invalid update address");
                String expected = json.getString("sha256");
                // Only lowercase hex is accepted, matching the %02x output built below so that the
                // plain string comparison works.
                if (!expected.matches("[a-f0-9]{64}")) throw new IllegalStateException("Invalid update checksum");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                HttpURLConnection connection = open(apkUrl);
                try (InputStream apk = connection.getInputStream();
                        FileOutputStream output = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16_384];
                    long total = 0;
                    int n;
                    while ((n = apk.read(buffer)) != -1) {
                        total += n;
                        // Limit is 30 MiB (31,457,280 bytes), checked while streaming so an
                        // oversized body stops before it is fully stored.
                        if (total > 30L * 1024L * 1024L) throw new IllegalStateException("Update too large");
                        digest.update(buffer, 0, n);
                        output.write(buffer, 0, n);
                    }
                } finally {
                    connection.disconnect();
                }
                StringBuilder checksum = new StringBuilder();
                for (byte b : digest.digest()) checksum.append(String.format("%02x", b & 0xff));
                if (!expected.equals(checksum.toString())) throw new IllegalStateException("Update checksum mismatch");

                // Accept only an archive of this package, with the announced version and the installed app's signers.
                PackageManager pm = activity.getPackageManager();
                PackageInfo update = pm.getPackageArchiveInfo(part.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (update == null || !activity.getPackageName().equals(update.packageName)
                        || update.getLongVersionCode() != latest
                        || update.signingInfo == null
                        || !Arrays.equals(installed.signingInfo.getApkContentsSigners(), update.signingInfo.getApkContentsSigners())) {
                    throw new IllegalStateException("Invalid update signature");
                }
                File downloaded = new File(activity.getCacheDir(), "app-update.apk");
                // After a successful rename the delete of part in finally finds nothing; on any
                // earlier failure it removes the partial file.
                if (!part.renameTo(downloaded)) throw new IllegalStateException("Unable to save update");
                String versionName = json.getString("versionName");
                // ready, version and the dialog are touched on the UI thread; this post is queued
                // before the one in finally, so ready is already set when busy is cleared.
                activity.runOnUiThread(() -> {
                    ready = downloaded;
                    version = versionName;
                    offer();
                });
            } catch (Exception ignored) {
                // Any failure, including a non-200 reply, bad JSON or a failed verification,
                // retries after 300,000 ms (5 minutes).
                nextCheck = System.currentTimeMillis() + 300_000L;
            } finally {
                part.delete();
                activity.runOnUiThread(() -> busy = false);
            }
        }, "hanbit-update").start();
    }

    /**
     * Returns a connection only for an exact 200 reply, with redirects not followed; the caller
     * must disconnect it.
     */
    private HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        connection.setUseCaches(false);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IllegalStateException("Update unavailable");
        }
        return connection;
    }

    /**
     * prompting blocks a second dialog and makes check() return early until the dialog is
     * dismissed by either button or by cancelling.
     */
    private void offer() {
        activity.whenIdle(() -> {
            if (prompting || activity.isFinishing() || activity.isDestroyed()) return;
            prompting = true;
            new AlertDialog.Builder(activity)
                    .setTitle("한빛 기술지원 업데이트 " + version)
                    .setMessage("새 버전을 내려받았습니다. 설치 후 기존 계정과 설정으로 계속 사용할 수 있습니다.")
                    .setPositiveButton("업데이트", (d, w) -> install())
                    .setNegativeButton("나중에", (d, w) -> {})
                    .setOnDismissListener(d -> prompting = false)
                    .show();
        });
    }

    /**
     * Without install permission it opens this app's unknown-sources setting and stops; the
     * archive stays in ready, so the next check() offers it again.
     */
    private void install() {
        try {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            Uri uri = Uri.parse("content://kr.co.lanvomex.fieldsupport.update/app-update.apk");
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (RuntimeException e) {
            Toast.makeText(activity, "업데이트 설치 화면을 열 수 없습니다. 설치 안내에서 다시 시도해 주세요.", Toast.LENGTH_LONG).show();
        }
    }
}
