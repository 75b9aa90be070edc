/*
 * Serves the media authority from a static row list: tests call install to register it, whose
 * onCreate empties the list, and then add files, which makes install-before-add the required
 * order. query returns every row newest first, or only the row whose id is the uri's last segment
 * when that segment is numeric, giving the columns the projection asks for. Selection and sort
 * order are ignored, and writes do nothing.
 */
package com.solvelio.Activity;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Test stand-in for the system's MediaStore (authority "media"): the pictures and videos a test puts on the device. */
public class FakeMediaStore extends ContentProvider {
    /**
     * Column order of every row in rows; query maps projected names to positions in this array.
     */
    private static final String[] COLUMNS = {"_id", "bucket_id", "bucket_display_name", "_data", "datetaken"};
    static final List<Object[]> rows = new ArrayList<Object[]>();

    /** Adds a file in a folder, newest last; answers its content: uri. */
    static Uri add(Uri table, File file, String folder) {
        // Ids are 1-based positions in rows and datetaken is 1000 ms times the id, so each add is
        // newer than the last; files of one folder share a bucket id built from the folder name's
        // hash.
        long id = rows.size() + 1;
        rows.add(new Object[]{id, "b" + folder.hashCode(), folder, file.getPath(), 1000L * id});
        return ContentUris.withAppendedId(table, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // A null projection gives all five columns.
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        String last = uri.getLastPathSegment();
        for (int i = rows.size() - 1; i >= 0; i--) { // newest first, as the system sorts by datetaken DESC
            Object[] row = rows.get(i);
            // A numeric last segment picks the one row with that id; any other ending, such as the
            // table uri itself, lists all rows.
            if (last.matches("\\d+") && !last.equals(String.valueOf(row[0]))) {
                continue;
            }
            Object[] values = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                // A projected name that is not in COLUMNS gives indexOf -1, and the row lookup
                // then throws.
                values[c] = row[java.util.Arrays.asList(COLUMNS).indexOf(columns[c])];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Runs at each registration, so rows added before install would be lost.
        rows.clear();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    static void install() {
        org.robolectric.Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }
}
