/*
 * Exposes one cached update package, app-update.apk in the cache directory, to other apps through
 * content URIs, read-only. Every entry point passes through file(), which rejects any path except
 * /app-update.apk, so no other file is reachable. query reports the openable name and size
 * columns; insert, update and delete always throw.
 */
package kr.co.lanvomex.fieldsupport;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    static final String AUTHORITY = "kr.co.lanvomex.fieldsupport.update";

    /**
     * Compares the whole path string, so /app-update.apk/x or any other variant throws
     * IllegalArgumentException.
     */
    private File file(Uri uri) {
        if (!"/app-update.apk".equals(uri.getPath())) {
            throw new IllegalArgumentException("Invalid update path");
        }
        return new File(getContext().getCacheDir(), "app-update.apk");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        file(uri);
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Any mode other than plain "r", including "rw" or "rwt", is refused with
        // SecurityException.
        if (!"r".equals(mode)) {
            throw new SecurityException("Read only");
        }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] arguments, String order) {
        File file = file(uri);
        // Without a projection, the display name and size columns are returned.
        if (projection == null) {
            projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                row.add(file.getName());
            } else if (OpenableColumns.SIZE.equals(column)) {
                // File.length gives 0 when the package is not present.
                row.add(file.length());
            } else {
                // Columns the provider does not know are filled with null instead of failing.
                row.add(null);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
