/*
 * Home-screen widget showing a thumbnail of the newest image in MediaStore, with buttons to open
 * the app, pick from the gallery or take a photo. onUpdate queries images newest first, decodes
 * the top file at reduced size and links it to EditActivity. It then pushes one RemoteViews to
 * every widget of this provider class. It also registers, once per provider class, a
 * ContentObserver on external images that reruns onUpdate on any change. onDisabled unregisters
 * that observer. The static map is the only state kept between broadcasts.
 */
package by.eltafen.android.vkinlens;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.RemoteViews;

import by.eltafen.android.common.util.Log;

import java.util.HashMap;
import java.util.Map;

public class WidgetProvider extends AppWidgetProvider {
	
	// One observer per provider class: each broadcast gets a new instance, so it is kept here.
	private static final Map<Class<?>, ContentObserver> observers = new HashMap<Class<?>, ContentObserver>();
	
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		final ContentResolver contentResolver = context.getContentResolver();
		String[] projection = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA };
		Cursor cursor = MediaStore.Images.Media.query(contentResolver,
	                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
	                projection, 
	                null, 
	                null, 
	                MediaStore.Images.Media.DATE_TAKEN + " desc");  
		if (cursor != null && cursor.moveToFirst()) {
			// projection.length - 1 is 2, the DATA column: the image's file path, decoded below.
			String realImagePath = cursor.getString(projection.length - 1);
			// Builds the content URI from the _ID in column 0; for example, id 42 gives the
			// external images URI followed by "/42".
			Uri lastImage = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getLong(0)));
			Log.xd(this, "" + lastImage);
			Log.xd(this, "" + realImagePath);
			if (lastImage != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
		        // Shrinks each side for a small thumbnail. The decoder rounds 24 down to 16, so a
		        // 4000 x 3000 photo decodes to about 250 x 187.
		        options.inSampleSize = 24;
				Bitmap bitmap = BitmapFactory.decodeFile(realImagePath, options);
				Log.xd(this, "" + bitmap);
				Intent intent = new Intent(context, EditActivity.class);
		        intent.setAction(Intent.ACTION_SEND);
		        intent.putExtra(Intent.EXTRA_STREAM, lastImage);
		        // FLAG_UPDATE_CURRENT puts the newest URI into the existing PendingIntent's extras
		        // instead of keeping the first one.
		        updateViews.setOnClickPendingIntent(R.id.last, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	        	updateViews.setImageViewBitmap(R.id.lastImage, bitmap);
			}
		}
		// Closed whether or not it had rows.
		if (cursor != null) {
			cursor.close();
		}
		
		Intent intentMain = new Intent(context, MainActivity.class);
        PendingIntent activity = PendingIntent.getActivity(context, 0, intentMain, 0);
        updateViews.setOnClickPendingIntent(R.id.goApp, activity);
        
        Intent intentFromGallery = new Intent(context, TakeImageFromGalleryActivity.class);
        updateViews.setOnClickPendingIntent(R.id.getGallery, PendingIntent.getActivity(context, 0, intentFromGallery, PendingIntent.FLAG_UPDATE_CURRENT));
        
        Intent intentTake = new Intent(context, TakeImageFromCameraActivity.class);
        updateViews.setOnClickPendingIntent(R.id.takePhoto, PendingIntent.getActivity(context, 0, intentTake, PendingIntent.FLAG_UPDATE_CURRENT));
        
        ComponentName thisWidget = new ComponentName(context, getClass());
        AppWidgetManager appManager = AppWidgetManager.getInstance(context);
        // Updates every widget of this provider class, not only the ids passed in, all with the
        // same views.
        int[] allWidgetIds = appManager.getAppWidgetIds(thisWidget);
        if (allWidgetIds != null && appManager != null && updateViews != null) {
        	appManager.updateAppWidget(allWidgetIds, updateViews);
        }
        
        // The first update of this provider class registers the observer; later ones, on new
        // instances, find it registered.
        if (!observers.containsKey(getClass())) {
        	Context applicationContext = context.getApplicationContext();
	        // The observer keeps the context, manager and ids from the first onUpdate and reuses
	        // them on each change. Its Handler posts onChange to the thread that made it.
	        ContentObserver observer= new ContentObserver(new Handler()) {
	
				@Override
				public void onChange(boolean selfChange) {
					super.onChange(selfChange);
					if (context != null && appWidgetManager != null && appWidgetIds != null) {
						onUpdate(context, appWidgetManager, appWidgetIds);
					}
				}
		
			};
			// notifyForDescendants is true, so a change to any single image row also triggers an
			// update.
			applicationContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
			observers.put(getClass(), observer);
        }
		
	}
	
	

	// Called when the last widget of this provider class is removed.
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		// Removing the entry lets a later first onUpdate register a fresh observer.
		ContentObserver observer = observers.remove(getClass());
		if (observer != null) {
			context.getApplicationContext().getContentResolver().unregisterContentObserver(observer);
		}
	}
	
	

}
