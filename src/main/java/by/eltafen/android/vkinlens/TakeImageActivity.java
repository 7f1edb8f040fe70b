/*
 * Lets the user pick an image from a gallery app or capture one with the camera, then either opens
 * EditActivity on that image's URI or hands the URI back to the caller. onCreate reads the
 * "need_result" extra and calls openActivity, which starts one of the two requests from the
 * "photo" and "gallery" extras or asks the user in a dialog. getFromGallery and takePhoto each
 * start a request with their own request code, and onActivityResult dispatches on that code. The
 * two image fields are set before a request starts and read when its result arrives. Subclasses
 * override openActivity to skip the choice.
 */
package by.eltafen.android.vkinlens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import by.eltafen.android.common.ui.DialogBuilder;
import by.eltafen.android.vkinlens.photo.MediaUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TakeImageActivity extends Activity{

	/**
	 * Request code for the gallery pick; onActivityResult tells it apart from the capture code by
	 * value.
	 */
	private static final int IMAGE_PICK = 0;
	/**
	 * MediaStore row made by takePhoto for the camera to write into. It is deleted when the
	 * capture is cancelled. If the insert gave null, it is filled from the camera's result
	 * instead.
	 */
	private Uri imageUri;
	/**
	 * Output file requested from the gallery picker; used as the image when the result carries no
	 * data URI.
	 */
	private File mTempFile;
	/**
	 * True: the chosen URI goes back through setResult. False: EditActivity is started on it.
	 */
	private boolean isNeedResult = false;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 12312;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isNeedResult = getIntent().getBooleanExtra("need_result", false);
		// On FROYO or older, a start that does not need a result ends at once with a toast; a
		// start that needs a result goes on.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO && !isNeedResult) {
			Toast.makeText(this, R.string.sdk_error, Toast.LENGTH_LONG).show();
			finish();
		} else {
			openActivity();
		}
		// A transparent window shows only the dialog or the launched app over whatever is behind.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}
	
	public void openActivity() {
		boolean isPhoto = getIntent().getBooleanExtra("photo", false);
		boolean isGallery = getIntent().getBooleanExtra("gallery", false);
		// Goes straight to one source only when exactly one flag is set. Example: photo=true and
		// gallery=false gives true && true, so takePhoto runs. With both set or neither set, the
		// dialog is shown.
		if ((!isGallery || !isPhoto) && (isGallery || isPhoto)) {
			if (isGallery) {
				getFromGallery();
			} else if (isPhoto) {
				takePhoto();
			}
		} else {
			final AlertDialog.Builder builder = DialogBuilder.createBuilder(TakeImageActivity.this);
			// The listener relies on this order: index 0 is the camera and any other index is the
			// gallery.
			String[] variants = new String[] { "Camera", "Gallery" };
			builder.setItems(variants, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						takePhoto();
					} else {
						getFromGallery();
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			final AlertDialog alertDialog = builder.create();
			// The back key cannot dismiss the dialog, so the user leaves only by choosing a source
			// or by cancel, which finishes the activity.
			alertDialog.setCancelable(false);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			}
			try {
				alertDialog.show();
			} catch (Exception e) {	}
		}
	}
	
	public void getFromGallery() {
		// Private app file; its parent folders are made first so the picker has somewhere to
		// write.
		mTempFile = getFileStreamPath("temp_image.png");
		mTempFile.getParentFile().mkdirs();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        // Asks the picker to write a PNG to the temp file; onActivityResult falls back to that
        // file when no data URI comes back.
        intent.putExtra("output", Uri.fromFile(mTempFile));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
        try {
	        startActivityForResult(intent, IMAGE_PICK);
        } catch (ActivityNotFoundException anfe) {
        	Toast.makeText(this, "Please install gallery app", Toast.LENGTH_SHORT).show();
        }
	}
	
	public void takePhoto() {
    	// Names the capture "IMG_" plus the date and time in yyyyMMdd_hhmmss, with a ".jpg"
    	// suffix.
    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_hhmmss");
    	String fileName = "IMG_"+ dateFormat.format(new Date()) + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");
        try {
        	// Inserts an empty image row. Its URI becomes EXTRA_OUTPUT, so the camera stores the
        	// full picture there. If the insert throws, a toast is shown and no camera is started.
        	imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (UnsupportedOperationException e) {
			Toast.makeText(TakeImageActivity.this, "Images not found", Toast.LENGTH_SHORT).show();
			return;
		}
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no row, the camera writes where it chooses, and the URI is recovered in
        // onActivityResult.
        if (imageUri != null ) {
        	intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        }
        intent.putExtra("android.intent.extra.videoQuality", 1);
        try {
        	startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        } catch (ActivityNotFoundException anfe){
        	Toast.makeText(TakeImageActivity.this, "Camera not found", Toast.LENGTH_SHORT).show();
        }
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// Any cancel, from either request, ends the activity with no result set; a camera cancelled
		// before a shot leaves the row inserted for it empty, so the row is removed.
		if (resultCode == Activity.RESULT_CANCELED) {
			if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && imageUri != null) {
				getContentResolver().delete(imageUri, null, null);
			}
			finish();
		} else {
	        switch(requestCode) { 
		        case IMAGE_PICK: 
		            if(resultCode == Activity.RESULT_OK) {
		                // A null intent or null data both lead to the temp-file fallback below.
		                Uri selectedImage = imageReturnedIntent != null ? imageReturnedIntent.getData() : null;
		                if (selectedImage == null || selectedImage.toString().length() == 0) {
		                	// the picker wrote the image to the requested output file
		                	selectedImage = Uri.fromFile(mTempFile);
		                }
		                
		                // Both branches finish; the two differ only in whether the URI goes to
		                // EditActivity or back to the caller.
		                if (!isNeedResult) {
		                	Intent editActivityIntent = new Intent(this, EditActivity.class);
		                	editActivityIntent.setData(selectedImage);
		 	                startActivity(editActivityIntent);
			                finish();
			                
		                } else {
		                	Intent data = new Intent();
		                	data.setData(selectedImage);
		                	setResult(Activity.RESULT_OK, data);
		                	finish();
		                }
		            }
		            break;
		        case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
		        	if(resultCode == Activity.RESULT_OK) {
		        		Intent editActivityIntent = new Intent(this, EditActivity.class);
		        	    if (imageReturnedIntent != null) {
		        	    	Log.d("VA", "" + imageReturnedIntent.getData());
		        	    }
		        	    // A null imageUri means the insert gave no row. The URI is then tried from
		        	    // the result intent, then from MediaUtils. If both fail, a toast is shown
		        	    // and the switch is left without finishing.
		        	    if (imageUri ==null) {
		        	    	if (imageReturnedIntent != null) {
		        	    		imageUri = imageReturnedIntent.getData();
		        	    	}
		        	    	if (imageUri == null) {
		        	    		try {
		        	    			// Any exception from this fallback is logged and treated as no
		        	    			// URI found.
		        	    			imageUri = MediaUtils.tryGetImageFromBadDevice(getContentResolver());
		        	    		} catch (Exception e) { 
		        	    			Log.e("VA", "error get image uri", e);
		        	    		}
		        	    	}
		        	    	if (imageUri == null) {
		        	    		Toast.makeText(this, "Sorry, your device not supported this action", Toast.LENGTH_SHORT).show();
		        	    		break;
		        	    	}
		        	    }
		        		if (!isNeedResult) {
				    	    editActivityIntent.setData(imageUri);
			 	            startActivity(editActivityIntent);
			                finish();
		        	    } else {
		        	    	Intent data = new Intent();
		        	    	data.setData(imageUri);
		        	    	setResult(Activity.RESULT_OK, data);
		                	finish();
		        	    }
		            }
		        	break;
	        }
		}
	}

}
