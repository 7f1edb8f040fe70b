/*
 * Lets the user edit a shared or opened photo and queue it for upload. onCreate takes the image
 * URI and sends it to the square crop. After a successful crop, initImage stacks same-sized image,
 * frame, grain and blur layers, loads the photo and fills the filter gallery. A gallery pick sets
 * effectId and the frame and grain overlays, and applyEffect loads the server-rendered effect
 * image keyed by mCurrentName. syncAndAction packs these choices into an upload entity for
 * UploadService, then closes the activity.
 */
package by.eltafen.android.vkinlens;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import by.eltafen.android.common.ui.UiUtil;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;
import by.eltafen.android.vkinlens.adapter.FilterAdapter;
import by.eltafen.android.vkinlens.crop.CropImageActivity;
import by.eltafen.android.vkinlens.photo.EffectFactory;
import by.eltafen.android.vkinlens.photo.PhotoEffect;
import by.eltafen.android.vkinlens.photo.PhotoEffectFrameGrain;
import by.eltafen.android.vkinlens.view.BlurImageView;
import by.eltafen.android.vkinlens.vk.bo.EffectConfig;
import by.eltafen.android.vkinlens.vk.upload.UploadService;

import com.google.android.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class EditActivity extends CommonPhotoActionActivity {
	
	public static final String SDCARD = "SDCARD";
	public static final String PATH = "PATH";
	
	public static final String TAG = EditActivity.class.getSimpleName();
	
	private ImageView imageViewBlur;
	
	/**
	 * Starts as the incoming URI and is replaced by the cropped result's URI; it is loaded into
	 * the image view and sent as the photo URI of the upload.
	 */
	private Uri mPath;
	
	/**
	 * Set in initImage and appended to every effect and blur image URL, so applyEffect and
	 * onBlurClick depend on initImage having run first.
	 */
	private String mCurrentName;
	
	/**
	 * Null until the first gallery pick; while null, neither frame nor grain goes into the upload.
	 */
	private PhotoEffectFrameGrain currentEffectFrameGrain;
	/**
	 * Name of the chosen PhotoEffect, or null for an item without one; null makes applyEffect do
	 * nothing and leaves the upload without an effect id.
	 */
	private String effectId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit);
	    Bundle extras = getIntent().getExtras();
		String action = getIntent().getAction();
	    // A send intent carries the image in EXTRA_STREAM and ends the activity without it; any
	    // other action reads the URI from the intent data.
	    if (Intent.ACTION_SEND.equals(action)) {
	    	if (!extras.containsKey(Intent.EXTRA_STREAM)) {
	    		finish();
	    		return;
	    	}
            mPath = extras.getParcelable(Intent.EXTRA_STREAM);
	    } else {
	    	mPath = getIntent().getData();
	    }
	    doCrop();
	}

	private boolean isProcced = false;
	/**
	 * Set once the base photo's bitmap is in place; gallery picks apply an effect only after that,
	 * and an effect picked earlier is applied by the load callback.
	 */
	private boolean isLoaded = false;
	
	/**
	 * Every entry path goes through the square crop first; the request code REQUEST_DO_CROP used here is what
	 * onActivityResult matches on.
	 */
	private void doCrop() {
		Intent intent = new Intent(this, CropImageActivity.class);
		intent.setType("image/*");
		intent.setData(mPath);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_DO_CROP);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A cancelled or failed crop leaves nothing to edit, so the activity closes; results for
		// other request codes go to the parent class.
		if (resultCode != RESULT_OK && requestCode == REQUEST_DO_CROP) {
			finish();
		} else if (resultCode == RESULT_OK && requestCode == REQUEST_DO_CROP) {
			mPath = data.getData();
			// init the image with a short delay after the crop result
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					initImage();
				}
			}, 500);
			
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void initImage() {
		// A millisecond timestamp, registered with the application together with the cropped URI,
		// names this editing session.
		mCurrentName = String.valueOf(System.currentTimeMillis());
		CoreApplication coreApplication = (CoreApplication) getApplication();
		coreApplication.setCurrentName(mCurrentName, mPath);
		final ImageView imageView = (ImageView) findViewById(R.id.imageView);
		final ImageView imageViewFrame = (ImageView) findViewById(R.id.imageViewFrame);
		imageViewBlur = (ImageView) findViewById(R.id.imageViewBlur);
		final ImageView imageViewGrain = (ImageView) findViewById(R.id.imageViewGrain);
		RelativeLayout loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		// Takes the smaller side of the image view's current size to make a square, e.g. 480x640
		// gives 480x480; a view not yet measured gives 0x0.
		int size = Math.min(imageView.getHeight(), imageView.getWidth());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				size, size);
		// One params object with 8dp margins is given to all five layers so they overlap exactly.
		layoutParams.bottomMargin = UiUtil.getDp(this, 8);
		layoutParams.topMargin = UiUtil.getDp(this, 8);
		layoutParams.leftMargin = UiUtil.getDp(this, 8);
		layoutParams.rightMargin = UiUtil.getDp(this, 8);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		imageView.setLayoutParams(layoutParams);
		imageViewFrame.setLayoutParams(layoutParams);
		// The frame layer starts selected, so the frame goes into the upload until onIsFrameClick
		// turns it off.
		imageViewFrame.setSelected(true);
		imageViewGrain.setLayoutParams(layoutParams);
		imageViewBlur.setLayoutParams(layoutParams);
		loadingContainer.setLayoutParams(layoutParams);
		loadingContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				((BlurImageView) imageViewBlur).setImageBlur((int) event.getRawX(), (int) event.getRawY());
				return true;
			}
		});
		showLoadingDialog();
		// On success the bitmap is stored in the application and any already-picked effect is
		// applied; on error a toast is shown and the activity closes.
		ImageLoader.get(EditActivity.this).bind(imageView, mPath, 3.0, false, true, new ImageLoader.Callback() {
			@Override
			public void onImageLoaded(ImageView view, String url) {
				CoreApplication coreApplication = (CoreApplication) getApplication();
				coreApplication.setCurrentBitmap(((BitmapDrawable) view.getDrawable()).getBitmap());
				isLoaded = true;
				if (currentEffectFrameGrain != null) {
					applyEffect(imageView);
				} 
				dismissLoadingDialog();
			}
			
			@Override
			public void onImageError(ImageView view, String url,
					Throwable error) {
				Toast.makeText(EditActivity.this, "Image Not Found", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
		AdapterView gallery = (AdapterView) findViewById(R.id.gallery);
		gallery.setAdapter(new FilterAdapter(this));
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (currentEffectFrameGrain != null) {
					// Unbinds the image view so a load still pending for the previous pick cannot
					// overwrite the new one.
					ImageLoader.get(EditActivity.this).unbind(imageView);
				}
				currentEffectFrameGrain = (PhotoEffectFrameGrain) parent.getItemAtPosition(position);
				PhotoEffect photoEffect = currentEffectFrameGrain.getPhotoEffect();
				// An item without an effect reloads the plain cropped photo, replacing any effect
				// image shown before.
				if (photoEffect == null) {
					effectId = null;
					showLoadingDialog();
					ImageLoader.get(EditActivity.this).bind(imageView, mPath, 3.0, false, true, new ImageLoader.Callback() {
						@Override
						public void onImageLoaded(ImageView view, String url) {
							CoreApplication coreApplication = (CoreApplication) getApplication();
							coreApplication.setCurrentBitmap(((BitmapDrawable) view.getDrawable()).getBitmap());
							isLoaded = true;
							if (currentEffectFrameGrain != null) {
								applyEffect(imageView);
							} 
							dismissLoadingDialog();
						}
						
						@Override
						public void onImageError(ImageView view, String url,
								Throwable error) {
							Toast.makeText(EditActivity.this, "Image Not Found", Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				} else {
					effectId = photoEffect.getName();
				}
				// Grain and frame are drawable resource ids where 0 means none, and then the layer
				// is cleared.
				if (!currentEffectFrameGrain.getGrain().equals(0)) {
					imageViewGrain.setImageResource(currentEffectFrameGrain.getGrain());
				} else {
					imageViewGrain.setImageBitmap(null);
				}
				if (!currentEffectFrameGrain.getFrame().equals(0)) {
					try {
						imageViewFrame.setImageResource(currentEffectFrameGrain.getFrame());
					} catch (OutOfMemoryError e) {
						// On running out of memory while decoding the frame, it collects garbage
						// and tries once more; a second failure is not caught.
						System.gc();
						imageViewFrame.setImageResource(currentEffectFrameGrain.getFrame());
					}
				} else {
					imageViewFrame.setImageBitmap(null);
				}
				if (isLoaded) {
					applyEffect(imageView);
				}
			}
		});
	}
	
	@Override
	public void onCameraClick(View view) {
		super.onCameraClick(view);
		finish();
	}
	
	/**
	 * Loads the effect image URL plus "/" plus mCurrentName into the view; the loading dialog is
	 * dismissed on success and on error, and an error leaves the view unchanged.
	 */
	public void applyEffect(ImageView imageView) {
		if (effectId != null) {
			showLoadingDialog();
			ImageLoader.get(EditActivity.this).bind(imageView, 
					currentEffectFrameGrain.getPhotoEffect().getImageUrl() + "/" + mCurrentName, new ImageLoader.Callback() {
				@Override
				public void onImageLoaded(ImageView view, String url) {
					dismissLoadingDialog();
				}
				
				@Override
				public void onImageError(ImageView view, String url,
						Throwable error) {
					dismissLoadingDialog();
				}
			});
		} 
	}
	
	@Override
	protected void onDestroy() {
		CoreApplication coreApplication = (CoreApplication) getApplication();
		// Clears the application cache that initImage and the load callbacks filled with this
		// session's bitmap.
		coreApplication.clearCache();
		super.onDestroy();
	}
    
    public void onCancelClick(View view) {
    	finish();
    }
    
    public void onBlurClick(View view) {
    	// The button's selection state doubles as the blur on/off flag.
    	view.setSelected(!view.isSelected());
    	boolean visible = view.isSelected();
		imageViewBlur.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		if(visible) {
			List<PhotoEffect> photoEffects = EffectFactory.getPhotoEffects();
			showLoadingDialog();
			// The blur image is the last effect in EffectFactory's list for this session; a load
			// error closes the whole activity, and hiding the layer does not unbind it.
			ImageLoader.get(EditActivity.this).bind(imageViewBlur, photoEffects.get(photoEffects.size()-1).getImageUrl() + "/" + mCurrentName, new ImageLoader.Callback() {
				
				@Override
				public void onImageLoaded(ImageView view, String url) {
					dismissLoadingDialog();
				}
				
				@Override
				public void onImageError(ImageView view, String url,
						Throwable error) {
					Toast.makeText(EditActivity.this, "Image Not Found", Toast.LENGTH_SHORT).show();
					finish();
				}
			});
		}
    }
    
    public void onRepeatClick(View view) {
    	finish();
    }
    
    /**
     * Queries the media store's file-path column for the URI and reads the first row, so it
     * expects the query to return at least one row.
     */
    public String getRealPathFromURI(Uri contentUri) { 
        String[] proj = { MediaStore.Images.Media.DATA }; 
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor 
        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
        cursor.moveToFirst(); 
        return cursor.getString(column_index); 
    }
    
    public void onIsFrameClick(View view) {
		View imageViewFrame = findViewById(R.id.imageViewFrame);
    	view.setSelected(!view.isSelected());
		final boolean isFrame = view.isSelected();
		// A selected toggle hides the frame layer, the opposite of the button state; the layer's
		// own selection tells syncAndAction whether the frame goes into the upload.
		imageViewFrame.setVisibility(isFrame ? View.INVISIBLE : View.VISIBLE);
		imageViewFrame.setSelected(!isFrame);
    }

	@Override
	public void syncAndAction(int action) {
		EffectConfig effectConfig = new EffectConfig();
		effectConfig.setPhotoUri(mPath.toString());
		effectConfig.setEffectId(effectId);
		View imageViewFrame = findViewById(R.id.imageViewFrame);
		boolean isFrame = imageViewFrame.isSelected();
		// The frame is included only while the frame layer is selected and a filter item has been
		// picked; grain needs only the pick.
		if (isFrame && currentEffectFrameGrain != null) {
			effectConfig.setFrame(currentEffectFrameGrain.getFrame());
		}
		if (currentEffectFrameGrain != null) {
			effectConfig.setGrain(currentEffectFrameGrain.getGrain());
		}
		
		VkUploadEntity vkUploadPhoto = new VkUploadEntity();
		vkUploadPhoto.setCustomConfig(effectConfig);
		// action picks the destination: WALL posts to the wall with the tag and comment, PROFILE
		// sets the profile photo, MOVE_TO_ALBUM saves to the target album.
		if (action == WALL) {
			vkUploadPhoto.setSaveType("photo");
			vkUploadPhoto.setUrlGetUploadServer("https://api.vkontakte.ru/method/photos.getWallUploadServer");
			vkUploadPhoto.setUrlSave("https://api.vkontakte.ru/method/photos.saveWallPhoto");
			vkUploadPhoto.setToWall(true, "#" + getString(R.string.post_tag) + " " + getWallComment());
		} else if (action == PROFILE) {
			vkUploadPhoto.setSaveType("photo");
			vkUploadPhoto.setUrlGetUploadServer("https://api.vkontakte.ru/method/photos.getProfileUploadServer");
			vkUploadPhoto.setUrlSave("https://api.vkontakte.ru/method/photos.saveProfilePhoto");
		} else if (action == MOVE_TO_ALBUM && getTargetAlbum() != null) {
			vkUploadPhoto.setSaveType("photo");
			Long aid = getTargetAlbum().getAid();
			// The album id goes into the upload-server query, e.g. aid 42 ends the URL in
			// "?aid=42".
			vkUploadPhoto.setUrlGetUploadServer(String.format("https://api.vkontakte.ru/method/photos.getUploadServer?aid=%s", aid));
			if (getTargetAlbum() != null) {
				vkUploadPhoto.setTargetAlbum(getTargetAlbum().getAid());
			}
			vkUploadPhoto.setUrlSave("https://api.vkontakte.ru/method/photos.save?caption=");
		} 
		List<VkUploadEntity> attachs = new ArrayList<VkUploadEntity>();
		attachs.add(vkUploadPhoto);

		// The list of one entity is passed under "models" to UploadService, which then does the
		// upload while this activity closes.
		Intent intent = new Intent(this, UploadService.class);
		intent.setAction("by.eltafen.android.vk.ACTION_UPLOAD_PUT");
		intent.putParcelableArrayListExtra("models", (ArrayList<? extends Parcelable>) attachs);
		startService(intent);
		Toast.makeText(EditActivity.this, R.string.uploading, Toast.LENGTH_SHORT).show();
		finish();
	}
}
