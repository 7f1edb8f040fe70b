/*
 * Bitmap and media store helpers: recycling, scaling and layering bitmaps, and looking up the
 * newest image through the thumbnail table. The scale and combine helpers can recycle their
 * inputs, so callers must keep only the returned bitmap. MIN_Q is fixed once from the heap limit
 * when the class loads.
 */
package by.eltafen.android.vkinlens.photo;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public class MediaUtils {

	public static int MIN_Q = 640;
	
	static {
		// A heap limit under 16 MB lowers MIN_Q to 420; otherwise it stays 640.
		if (Runtime.getRuntime().maxMemory() < 1024 * 1024 * 16) { // 16MB
			MIN_Q = 420;
		} else {
			MIN_Q = 640;
		}
	}
	
	/**
	 * Recycles only a bitmap that isn't recycled yet, but asks for garbage collection for any
	 * non-null one.
	 */
	public static void clear(Bitmap pBitmap) {
		if (pBitmap != null) {
			if (!pBitmap.isRecycled()) {
				pBitmap.recycle();
			}
			System.gc();
		}
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int newSize) {
        return scaleBitmap(bitmap, newSize, newSize);
    }
	
	/**
	 * Only the width is compared: a 640x480 bitmap asked for 640x640 comes back unchanged, while
	 * any other width yields a new scaled bitmap and the input is recycled.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		Bitmap smallbitmap = bitmap;
		if (smallbitmap.getWidth() != newWidth) {
			smallbitmap = Bitmap.createScaledBitmap(
					bitmap, newWidth, newHeight, true);
			MediaUtils.clear(bitmap);
		}
		return smallbitmap;
	}
	
	/**
	 * The result has c's size with s drawn over it; with isResize, s is stretched to fit c, so a
	 * 400x300 s over an 800x600 c gets factors 2.0 and 2.0. Both inputs are recycled.
	 */
	public static Bitmap combineImages(Bitmap c, Bitmap s, boolean isResize) {
		Bitmap cs = Bitmap.createBitmap(c.getWidth(), c.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas comboImage = new Canvas(cs);

		comboImage.drawBitmap(c, 0f, 0f, null);
		if (isResize) {
			Matrix matrix = new Matrix();

			float scaleWidth = ((float) c.getWidth()) / s.getWidth();
			float scaleHeight = ((float) c.getHeight()) / s.getHeight();

			matrix.postScale(scaleWidth, scaleHeight);
			comboImage.drawBitmap(s, matrix, null);
		} else {
			comboImage.drawBitmap(s, 0f, 0f, null);
		}
		MediaUtils.clear(c);
		MediaUtils.clear(s);
		return cs;
	}
	
	/**
	 * The returned Uri is the media Uri plus the IMAGE_ID of the newest mini thumbnail; the newest
	 * full-size image's path is read only for the log.
	 */
	public static Uri tryGetImageFromBadDevice(ContentResolver contentResolver) {
		String[] projection = new String[] {
				MediaStore.Images.Thumbnails._ID,
                MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.KIND,
                MediaStore.Images.Thumbnails.DATA};
		// Only mini thumbnails are selected, newest first by descending _ID, so the first row is
		// the latest one.
		String selection = MediaStore.Images.Thumbnails.KIND + "=" +
		            MediaStore.Images.Thumbnails.MINI_KIND;

		String sort = MediaStore.Images.Thumbnails._ID + " DESC";
		Cursor myCursor = contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, selection, null, sort);
		long imageId = 0l;
		try{
		    // An empty result makes the read after moveToFirst throw, once finally has closed the
		    // cursor.
		    myCursor.moveToFirst();
		    imageId = myCursor.getLong(myCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID));
		    myCursor.getLong(myCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails._ID));
		    myCursor.getString(myCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
		}
		finally{
		    myCursor.close();
		}
		// Get the full size image
		String[] largeFileProjection = new String[] {
		    MediaStore.Images.ImageColumns._ID,
		    MediaStore.Images.ImageColumns.DATA
		};

		String largeFileSort = MediaStore.Images.ImageColumns._ID + " DESC";
		myCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, largeFileProjection, null, null, largeFileSort);
		String largeImagePath = "";

		try {
		    myCursor.moveToFirst();

		    // The DATA column holds the file path
		    largeImagePath = myCursor.getString(myCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
		    Log.d("BD", "lmp" + largeImagePath);
		}
		finally {
		    myCursor.close();
		}
		// Uri of the full size image
		Uri uriLargeImage = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
		Log.d("BD", "uriLargeImage" + uriLargeImage);
		return uriLargeImage;
	}
}
