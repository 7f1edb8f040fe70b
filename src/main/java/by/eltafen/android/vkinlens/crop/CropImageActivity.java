/*
 * Lets the user choose a crop rectangle over a preview of the image in the intent data, then
 * builds the cropped image from the full-size source. onCreate loads the preview through
 * ImageLoader with SCALE. The load callback records the preview size and starts a thread that
 * reads the image matrix and posts makeDefault back through mHandler to place a centred crop
 * rectangle. Save starts another thread running onSaveClicked. That method maps the rectangle back
 * to source pixels for the image's orientation, decodes only that region, scales it to MIN_Q wide
 * and rotates it. It writes the result as a JPEG to the cache dir and returns the file uri with
 * RESULT_OK. bWidth, bHeight and mCrop are shared by these threads.
 */
package by.eltafen.android.vkinlens.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import by.eltafen.android.common.util.Log;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.XActivity;
import by.eltafen.android.vkinlens.crop.view.CropImageView;
import by.eltafen.android.vkinlens.crop.view.HighlightView;
import by.eltafen.android.vkinlens.photo.MediaUtils;

import com.google.android.imageloader.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends XActivity {

	/**
	 * Factor passed to the loader for the preview and used to map preview coordinates back to
	 * source pixels: a preview left edge of 100 becomes 400.
	 */
	private final static int SCALE = 4;
	private static final String TAG = CropImageActivity.class.getSimpleName();
	private static final boolean RECYCLE_INPUT = true;

	private final Handler mHandler = new Handler();

	private CropImageView mImageView;
	private HighlightView mCrop;

	private Bitmap mBitmap;
	/**
	 * Aspect ratio from the extras; if either part is zero the rectangle starts square and the
	 * fixed-aspect flag passed to setup is false.
	 */
	private int mAspectX;
	private int mAspectY;
	private boolean mCircleCrop = false;
	private boolean mSaving; // Whether the "save" button is already clicked.
	/**
	 * Preview bitmap size, set in onImageLoaded and read later on worker threads.
	 */
	private int bWidth;
	private int bHeight;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cropimage);

		mImageView = (CropImageView) findViewById(R.id.image);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAspectX = extras.getInt("aspectX");
			mAspectY = extras.getInt("aspectY");
		}

		showLoadingDialog();
		ImageLoader.get(this).bind(mImageView, intent.getData(), SCALE, false, false, new ImageLoader.Callback() {
			@Override
			public void onImageLoaded(ImageView imageView, String bitmapUri) {
				dismissLoadingDialog();
				// The preview is taken back from the view's drawable, which must be a
				// BitmapDrawable.
				mBitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
				bWidth = mBitmap.getWidth();
				bHeight = mBitmap.getHeight();
				mImageView.setImageBitmapResetBase(mBitmap, true);
				// The default rectangle is built only after bWidth and bHeight are known.
				createDefaultRectangle();
			}

			@Override
			public void onImageError(ImageView view, String url, Throwable error) {
				Toast.makeText(CropImageActivity.this, getResources().getString(R.string.read_picture_error, error.getMessage()), Toast.LENGTH_SHORT).show();
				finish();
			}
		});

		// Make UI fullscreen.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		findViewById(R.id.discard).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});

		findViewById(R.id.save).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// mCrop is null until makeDefault runs, so Save does nothing before the
						// rectangle appears. The view's bitmap and highlights are cleared and a GC
						// requested before the full-size decode on a separate thread.
						if (mCrop != null && !mSaving) {
							mSaving = true;
							mImageView.clear();
							mImageView.getHighlightViews().clear();
							System.gc();
							showLoadingDialog();
							new Thread(new Runnable() {
								@Override
								public void run() {
									onSaveClicked();
								}
							}).start();
						}
					}
				});
	}

	/**
	 * getImageMatrix runs on the worker thread. makeDefault is posted to mHandler, which was
	 * created with the activity and so runs on the main thread.
	 */
	private Runnable mRunRectangleDetection = new Runnable() {

		@Override
		public void run() {
			mImageMatrix = mImageView.getImageMatrix();
			Runnable r = new Runnable() {
				public void run() {
					makeDefault();
				}
			};
			mHandler.post(r);
		}

		private Matrix mImageMatrix;

		private void makeDefault() {
			HighlightView hv = new HighlightView(mImageView);
			Rect imageRect = new Rect(0, 0, bWidth, bHeight);

			// Make the default size about 4/5 of the width or height
			int minDimension = Math.min(bWidth, bHeight);
			// Example: an 800x600 preview gives 480; with aspect 16:9 the height becomes 480*9/16
			// = 270, and the offsets (800-480)/2 = 160 and (600-270)/2 = 165 centre it.
			int cropWidth = minDimension * 4 / 5;

			int cropHeight = cropWidth;
			if (mAspectX != 0 && mAspectY != 0) {
				if (mAspectX > mAspectY) {
					cropHeight = cropHeight * mAspectY / mAspectX;
				} else {
					cropWidth = cropWidth * mAspectX / mAspectY;
				}
			}

			int cropXOffset = (bWidth - cropWidth) / 2;
			int cropYOffset = (bHeight - cropHeight) / 2;
			RectF cropRect = new RectF(cropXOffset, cropYOffset, cropXOffset + cropWidth, cropYOffset + cropHeight);

			hv.setup(mImageMatrix, imageRect, cropRect, mCircleCrop, mAspectX != 0 && mAspectY != 0);
			mImageView.add(hv);

			mImageView.invalidate();
			// mCrop is set last; the Save handler checks it before saving.
			mCrop = hv;
			mCrop.setFocus(true);
		}
	};

	private void createDefaultRectangle() {
		// No rectangle is built if the activity is already closing.
		if (!isFinishing()) {
			Thread t = new Thread(mRunRectangleDetection);
			t.start();
		}
	}

	private void onSaveClicked() {
		// The rectangle is read before mBitmap is dropped; its coordinates are in preview pixels.
		Rect cropedRect = mCrop.getCropRect();

		mBitmap = null;

			BitmapRegionDecoder decoder;
			Bitmap bitmapToSave = null;
			try {
				InputStream in = getContentResolver().openInputStream(getIntent().getData());
				try {
					// The stream is closed right after the decoder is created.
					decoder = BitmapRegionDecoder.newInstance(in, false);
				} finally {
					in.close();
				}


				// The preview is shown rotated while the source stays stored unrotated, so the
				// rectangle is mapped back using this angle.
				int rotate = ImageLoader.getOrientation(this, getIntent().getData());

				// Map the crop rectangle from the downscaled preview to the full-size image, taking rotation into account
				Rect rect = null;
				// Example: with bWidth 150 and a crop of (10, 20, 60, 80), the result is (80,
				// 600-240 = 360, 320, 600-40 = 560).
				if (rotate == 90) {
					rect = new Rect(cropedRect.top*SCALE, bWidth*SCALE- cropedRect.right*SCALE, cropedRect.bottom*SCALE, bWidth*SCALE-cropedRect.left*SCALE);
				} else if (rotate == 270) {
					// 270 degrees first applies the 180-degree mapping, then the 90-degree mapping
					// to that result.
					rect = new Rect(bWidth*SCALE - cropedRect.right*SCALE, bHeight*SCALE - cropedRect.bottom*SCALE, bWidth*SCALE-cropedRect.left*SCALE, bHeight*SCALE-cropedRect.top*SCALE);
					rect = new Rect(rect.top, bWidth*SCALE- rect.right, rect.bottom, bWidth*SCALE-rect.left);
				} else if (rotate == 0 || rotate == 360) {
					rect = new Rect(cropedRect.left*SCALE, cropedRect.top*SCALE, cropedRect.right*SCALE, cropedRect.bottom*SCALE);
				} else if (rotate == 180) {
					rect = new Rect(bWidth*SCALE - cropedRect.right*SCALE, bHeight*SCALE - cropedRect.bottom*SCALE, bWidth*SCALE-cropedRect.left*SCALE, bHeight*SCALE-cropedRect.top*SCALE);
				}

				// Any other angle shows a toast and returns without setting a result.
				if (rect == null) {
					decoder.recycle();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(CropImageActivity.this, "image is not supported", Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				if (rect.width() > MediaUtils.MIN_Q) {
					// The sample size is the integer ratio of region width to MIN_Q, so a region
					// 3.5 times MIN_Q wide gives 3.
					options.inSampleSize = rect.width() / MediaUtils.MIN_Q;
				}
				// The right and bottom edges are pulled inside the scaled image by one SCALE step,
				// and the rectangle is shifted to keep its size. Left and top are then clamped at
				// 0. At 90 and 270 degrees the stored image's width is the preview's height.
				int sourceWidth = (rotate == 90 || rotate == 270) ? bHeight : bWidth;
				int sourceHeight = (rotate == 90 || rotate == 270) ? bWidth : bHeight;
				// Example: sourceWidth 150 gives a limit of 596; a right edge of 610 moves left by
				// 14 and becomes 596.
				if (rect.right > sourceWidth*SCALE - SCALE) {
					rect.left -= rect.right - (sourceWidth*SCALE - SCALE);
					rect.right = sourceWidth*SCALE - SCALE;
				}
				if (rect.bottom > sourceHeight*SCALE - SCALE) {
					rect.top -= rect.bottom - (sourceHeight*SCALE - SCALE);
					rect.bottom = sourceHeight*SCALE - SCALE;
				}
				if (rect.left < 0) {
					rect.left = 0;
				}
				if (rect.top < 0) {
					rect.top = 0;
				}
				Log.xd(this, "get cropped bm " + rect.width() + " " +rect.height() + " " + rect.width() / MediaUtils.MIN_Q);
				bitmapToSave = decoder.decodeRegion(rect, options);
				Log.xd(this, "after crop bm " + bitmapToSave.getWidth() + " " +bitmapToSave.getHeight() + " " + rect.width() / MediaUtils.MIN_Q);

				if (!decoder.isRecycled()) {
					decoder.recycle();
				}
				Log.xd(this, "create temp bm");
				// The final image is MIN_Q square; the matrix scales the region so its width fills
				// MIN_Q, with filtering and dithering.
				Bitmap tempBitmapToSave = Bitmap.createBitmap(MediaUtils.MIN_Q, MediaUtils.MIN_Q, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(tempBitmapToSave);
		        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		        paint.setAntiAlias(true);
		        paint.setFilterBitmap(true);
		        paint.setDither(true);
				Matrix matrix = new Matrix();
				matrix.postScale((float)MediaUtils.MIN_Q/bitmapToSave.getWidth(), (float)MediaUtils.MIN_Q/bitmapToSave.getWidth());
				canvas.drawBitmap(bitmapToSave, matrix, paint);
				// Each intermediate bitmap is released once it has been copied, so at most two are
				// held at a time.
				MediaUtils.clear(bitmapToSave);
				Log.xd(this, "finish scale bm");
				bitmapToSave = tempBitmapToSave;

				Matrix rotateMatrix = new Matrix();
				// Rotating by the orientation gives the saved pixels the same orientation as the
				// preview.
				rotateMatrix.postRotate(rotate);
				Log.xd(this, "rotate bm");
				tempBitmapToSave = Bitmap.createBitmap(bitmapToSave, 0, 0, bitmapToSave.getWidth(), bitmapToSave.getHeight(), rotateMatrix, true);
				MediaUtils.clear(bitmapToSave);
				bitmapToSave = tempBitmapToSave;
				Log.xd(this, "insert bm");
			} catch (IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(CropImageActivity.this, R.string.read_picture_error, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
				return;
			} catch (NoClassDefFoundError e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(CropImageActivity.this, R.string.sdk_error, Toast.LENGTH_LONG).show();
						finish();
					}
				});
				return;
			}

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// The JPEG is built in memory at quality 100, then written to a cache file named with
			// the current time.
			bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

			File croppedTempFile = new File(getCacheDir().getAbsolutePath()+"/"+"tmp_"+ String.valueOf(System.currentTimeMillis())+".png");
			FileOutputStream outputStream = null;
			try {
				croppedTempFile.createNewFile();
				outputStream = new FileOutputStream(croppedTempFile);
				outputStream.write(byteArrayOutputStream.toByteArray());
			} catch (IOException e) {
				decoder.recycle();
				MediaUtils.clear(bitmapToSave);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(CropImageActivity.this, "error save to file", Toast.LENGTH_SHORT).show();
						finish();
					}
				});
				return;
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			Intent intent = new Intent();
			decoder.recycle();
			MediaUtils.clear(bitmapToSave);
			// The caller receives the cache file's uri; finish is called from the worker thread.
			intent.setData(Uri.fromFile(croppedTempFile));
			Log.xd(this, "finish");
			setResult(RESULT_OK, intent);
			finish();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mImageView != null) {
			mImageView.clear();
		}
		if (mImageView.getHighlightViews() != null) {
			mImageView.getHighlightViews().clear();
		}
	}

	@Override
	public void onCameraClick(View view) {
		// Choosing the camera also closes this screen.
		super.onCameraClick(view);
		finish();
	}

	/**
	 * True from the first accepted Save click onward.
	 */
	public boolean isSaving() {
		return mSaving;
	}
}
