package by.eltafen.android.vkinlens;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stand-in for the device's media store (the host's part in tests): image rows under the
 * "media" authority, each with a file, newest taken first; insert gives the camera a row to write
 * into, and every change is announced to observers.
 */
public class MediaStoreHost extends ContentProvider {

    /**
     * A row's _id is its list position plus 1. Rows are only ever appended.
     */
    private final List<Object[]> rows = new ArrayList<Object[]>(); // _id, datetaken, _data, orientation

    /** Every cursor query handed out, so a test can see that the app closed them. */
    public final List<Cursor> cursors = new ArrayList<Cursor>();

    /**
     * Registered under MediaStore.AUTHORITY, so resolver calls for media Uris reach this provider.
     */
    public static MediaStoreHost install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        return Robolectric.buildContentProvider(MediaStoreHost.class).create(info).get();
    }

    /** A w x h PNG of one colour, added as an image taken at the given time; its content Uri. */
    public Uri add(int w, int h, int color, long dateTaken) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // A null orientation is stored as is, and queries return it as null.
        return add(bitmap, dateTaken, null);
    }

    /** The bitmap as a PNG, added as an image taken at the given time, stored turned by the given degrees. */
    public Uri add(Bitmap bitmap, long dateTaken, Integer orientation) throws IOException {
        // insert creates the row, its file path and its stream suppliers. The last row in the list
        // is the one just added.
        Uri uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // Replaces the insert time with the given one, which decides where the row falls in query
        // order.
        rows.get(rows.size() - 1)[1] = dateTaken;
        rows.get(rows.size() - 1)[3] = orientation;
        // The PNG is written to the row's _data path.
        FileOutputStream out = new FileOutputStream((String) rows.get(rows.size() - 1)[2]);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return uri;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Columns come back as requested. An unknown column gets null.
        MatrixCursor cursor = new MatrixCursor(projection);
        List<Object[]> sorted = new ArrayList<Object[]>(rows);
        // Sorted by datetaken, newest first, whatever sortOrder says. selection and args are not
        // used.
        sorted.sort((a, b) -> Long.compare((Long) b[1], (Long) a[1]));
        for (Object[] row : sorted) {
            // The table Uri returns every row. Any other Uri is read as ending in a row id and
            // returns only that row.
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) || ContentUris.parseId(uri) == (Long) row[0]) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    values[i] = column.equals("_id") ? row[0] : column.equals("datetaken") ? row[1] : column.equals("_data") ? row[2] : column.equals("orientation") ? row[3] : null;
                }
                cursor.addRow(values);
            }
        }
        cursors.add(cursor);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Ids run 1, 2, 3 in insertion order, because no row is ever removed.
        long id = rows.size() + 1;
        // Named by id in the app's external files directory, e.g. IMG_1.png for the first row.
        final File file = new File(getContext().getExternalFilesDir(null), "IMG_" + id + ".png");
        // datetaken defaults to now, and orientation defaults to null.
        rows.add(new Object[] {id, System.currentTimeMillis(), file.getPath(), null});
        Uri item = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        // The image's bytes are read and written through the resolver, as the media store serves them.
        ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
        resolver.registerInputStreamSupplier(item, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                // A supplier cannot throw checked exceptions, so a missing file becomes
                // IllegalStateException.
                throw new IllegalStateException(e);
            }
        });
        // Output goes to the same file, so whatever is written through the resolver is read back
        // from it.
        resolver.registerOutputStreamSupplier(item, () -> {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        // Observers of the Uri passed in are told about the new row.
        getContext().getContentResolver().notifyChange(uri, null);
        return item;
    }

    @Override
    public String getType(Uri uri) {
        // Every Uri, table or row, is typed image/png.
        return "image/png";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Delete and update change nothing and report 0 rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
