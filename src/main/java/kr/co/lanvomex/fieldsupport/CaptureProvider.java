/*
 * Exposes JPEG files from the app's cache directory through content URIs under AUTHORITY, for
 * reading, metadata queries and same-app deletion. Every operation that touches a file goes
 * through file(). That method accepts exactly one path segment made of 36 lowercase hex digits or
 * hyphens followed by .jpg, so other names and subdirectories are refused.
 */
package kr.co.lanvomex.fieldsupport;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class CaptureProvider extends ContentProvider {
    static final String AUTHORITY = "kr.co.lanvomex.fieldsupport.capture";

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Throws IllegalArgumentException rather than returning null, so each caller fails before
     * touching the file system.
     */
    private File file(Uri uri) {
        String name = uri.getLastPathSegment();
        if (uri.getPathSegments().size() != 1 || name == null
                || !name.matches("[a-f0-9-]{36}\\.jpg")) {
            throw new IllegalArgumentException("Invalid image path");
        }
        return new File(getContext().getCacheDir(), name);
    }

    @Override
    public String getType(Uri uri) {
        // The same type is reported for any URI, without the name check that the other operations
        // apply.
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // The caller's mode string is converted by ParcelFileDescriptor.parseMode and applied to
        // the validated cache file.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file = file(uri);
        // With no projection the cursor carries name and size; requested columns it does not know
        // get null, and a missing file reports size 0.
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(file.getName());
            else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
            else row.add(null);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Only the app's own process UID may delete; the result is 1 when a file was removed and 0
        // otherwise.
        if (Binder.getCallingUid() != android.os.Process.myUid()) throw new SecurityException();
        return file(uri).delete() ? 1 : 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
