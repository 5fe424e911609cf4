/*
 * Tests how MainActivity serves the page's image file chooser. A capture request launches the
 * camera with an output URI from CaptureProvider. A plain request opens the content picker and
 * converts the pick into a JPEG served by the same provider, while cancels and failures answer
 * null. The provider is also checked for its rules on names, type, size, caller and cleanup.
 * Native graphics mode gives real bitmap encoding and decoding, so sizes and pixels can be
 * measured.
 */
package kr.co.lanvomex.fieldsupport;

import static kr.co.lanvomex.fieldsupport.MainActivityTest.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.WebChromeClient;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    /**
     * JUnit makes a new instance per test, so each test starts with its own freshly set-up
     * activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final ContentResolver resolver = activity.getContentResolver();
    /** What the page's chooser callback received: null while waiting, then the answer. */
    private Uri[][] answer;

    private static final class Chooser extends WebChromeClient.FileChooserParams {
        private final boolean capture;

        Chooser(boolean capture) { this.capture = capture; }

        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
        @Override public boolean isCaptureEnabled() { return capture; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    private void choose(boolean capture) {
        // Reset so a callback that never fires leaves answer null, which can be told from a
        // callback that received null (answer[0] null).
        answer = null;
        shadowOf(web(activity)).getWebChromeClient().onShowFileChooser(web(activity),
                uris -> answer = new Uri[][] { uris }, new Chooser(capture));
    }

    private Uri capture() {
        // A new lowercase UUID name ending in .jpg fits the provider's accepted form, so the tests
        // can write any image through it and use it as a gallery pick.
        return Uri.parse("content://" + CaptureProvider.AUTHORITY + "/" + UUID.randomUUID() + ".jpg");
    }

    private void write(Uri uri, Bitmap bitmap) throws Exception {
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // PNG at quality 100 keeps the alpha channel, which the gallery test needs to see
            // flattened.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private Uri pick(Uri picked) throws Exception {
        choose(false);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        // The converted answer does not arrive synchronously, so this polls up to 200 times at 50
        // ms, about 10 s, idling the main looper each round so a posted callback can run.
        for (int i = 0; i < 200 && answer == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns null when the page callback received null, otherwise the single converted URI.
        return answer[0] == null ? null : answer[0][0];
    }

    @Test
    public void cameraPhotoReachesThePageAndCancelDeletesTheFile() throws Exception {
        choose(true);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to a provider URI named by a lowercase 36-character UUID with .jpg.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertTrue(output.toString().matches(
                "content://kr\\.co\\.lanvomex\\.fieldsupport\\.capture/[a-f0-9-]{36}\\.jpg"));
        write(output, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // RESULT_OK with no data still answers with the prepared output URI.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] { output }, answer[0]);

        choose(true);
        Intent cancelled = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri empty = cancelled.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // Opening and closing the output stream creates the empty file in the cache directory,
        // named by the URI's last segment.
        resolver.openOutputStream(empty).close();
        File file = new File(activity.getCacheDir(), empty.getLastPathSegment());
        assertTrue(file.exists());
        // Cancelling answers null and deletes that unused file.
        shadowOf(activity).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
        assertFalse(file.exists());
    }

    @Test
    public void aSecondOrForeignChooserGetsNullAtOnce() {
        choose(true);
        Uri[][] first = answer;
        choose(true);
        // The first chooser had not answered yet while its camera was pending.
        assertNull(first);
        // A second chooser while one waits is answered null at once.
        assertNull(answer[0]);
        // Cancelling the waiting camera request ends the first chooser before the origin check.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        web(activity).loadUrl("https://other.example/");
        // On another origin the chooser is answered null and nothing is launched.
        choose(true);
        assertNull(answer[0]);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void galleryImageIsShrunkFlattenedAndServedAsJpeg() throws Exception {
        Uri picked = capture();
        // A fully transparent 3200 x 800 image comes back as 1600 x 400, keeping the 4:1 ratio.
        // Its transparent pixels read near white because JPEG has no alpha.
        Bitmap transparent = Bitmap.createBitmap(3200, 800, Bitmap.Config.ARGB_8888);
        transparent.eraseColor(Color.TRANSPARENT);
        write(picked, transparent);

        Uri converted = pick(picked);
        assertTrue(converted.toString().startsWith("content://kr.co.lanvomex.fieldsupport.capture/"));
        try (InputStream in = resolver.openInputStream(converted)) {
            Bitmap jpeg = BitmapFactory.decodeStream(in);
            assertEquals(1600, jpeg.getWidth());
            assertEquals(400, jpeg.getHeight());
            assertTrue(Color.red(jpeg.getPixel(10, 10)) > 250 && Color.blue(jpeg.getPixel(10, 10)) > 250);
        }

        // A 120 x 90 image keeps its size.
        Uri small = capture();
        write(small, Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888));
        try (InputStream in = resolver.openInputStream(pick(small))) {
            assertEquals(120, BitmapFactory.decodeStream(in).getWidth());
        }
    }

    @Test
    public void unreadableGalleryPickShowsTheToast() throws Exception {
        // The URI was never written, so reading fails, the page gets null and a toast is shown.
        assertNull(pick(capture()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("저장된 사진을 읽지 못했습니다."));
    }

    @Test
    public void captureProviderServesSizesAndDeletesOnlyItsOwnJpegs() throws Exception {
        choose(true);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream out = resolver.openOutputStream(output)) {
            out.write(new byte[1234]);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // The provider reports image/jpeg and a one-row query with the file's name and byte size,
        // 1234 here.
        assertEquals("image/jpeg", resolver.getType(output));
        try (Cursor cursor = resolver.query(output, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(output.getLastPathSegment(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(1234, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(output)) {
            assertEquals(1234, in.readAllBytes().length);
        }
        // Each path breaks the name rule: parent traversal, a subdirectory, a .png extension and
        // an uppercase UUID. All of them throw IllegalArgumentException.
        for (String path : new String[] { "/../shared_prefs/a.jpg", "/x/" + UUID.randomUUID() + ".jpg",
                "/" + UUID.randomUUID() + ".png", "/" + UUID.randomUUID().toString().toUpperCase() + ".jpg" }) {
            Uri other = Uri.parse("content://" + CaptureProvider.AUTHORITY + path);
            assertThrows(path, IllegalArgumentException.class, () -> resolver.openInputStream(other));
        }
        // A delete from another calling UID is refused; the UID is restored afterwards so later
        // calls act as the app.
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        assertThrows(SecurityException.class, () -> resolver.delete(output, null, null));
        ShadowBinder.setCallingUid(Process.myUid());

        File file = new File(activity.getCacheDir(), output.getLastPathSegment());
        assertTrue(file.exists());
        // Destroying the activity deletes the captured file from the cache directory.
        controller.pause().stop().destroy();
        assertFalse(file.exists());
    }
}
