package by.eltafen.android.vkinlens.crop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows the image to crop fitted into the view through its image matrix, draws the crop
 * highlights over it and lets a touch move or resize the highlight under the finger.
 */
public class CropImageView extends ImageView {

	private final ArrayList<HighlightView> mHighlightViews = new ArrayList<HighlightView>();

	private Bitmap mBitmap;

	private HighlightView mMotionHighlightView;
	private int mMotionEdge;
	private float mLastX;
	private float mLastY;

	public CropImageView(Context context) {
		super(context);
		// setImageMatrix only places the image while the scale type is MATRIX.
		setScaleType(ScaleType.MATRIX);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Shows the bitmap and fits it into the view again; there is no zoom, so resetSupp has nothing
	 * more to reset.
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		mBitmap = bitmap;
		if (bitmap == null) {
			setImageDrawable(null);
		} else {
			BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
			// The drawable keeps the bitmap's pixel size, so the matrix maps bitmap pixels.
			drawable.setTargetDensity(bitmap.getDensity());
			setImageDrawable(drawable);
		}
		// Before layout the size is 0 and fitImage does nothing, so onLayout fits the image later.
		fitImage();
	}

	/**
	 * Drops the shown bitmap (it is not recycled: the image loader may still cache it).
	 */
	public void clear() {
		setImageBitmapResetBase(null, true);
	}

	public ArrayList<HighlightView> getHighlightViews() {
		return mHighlightViews;
	}

	public void add(HighlightView hv) {
		mHighlightViews.add(hv);
		// The new highlight keeps the matrix it was set up with until the next fitImage.
		invalidate();
	}

	/**
	 * Scales the bitmap to fit inside the view, centred, and gives the highlights the new matrix.
	 */
	private void fitImage() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// With no bitmap or no room inside the padding, the old matrix stays.
		if (mBitmap == null || width <= 0 || height <= 0) {
			return;
		}
		// The smaller ratio fits the whole bitmap. A 2000x1000 bitmap in 500x500 gets scale 0.25,
		// is drawn 500x250, and is moved down 125.
		float scale = Math.min((float) width / mBitmap.getWidth(), (float) height / mBitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// The translation comes after the scale, so it is in view pixels.
		matrix.postTranslate((width - mBitmap.getWidth() * scale) / 2, (height - mBitmap.getHeight() * scale) / 2);
		setImageMatrix(matrix);
		for (HighlightView hv : mHighlightViews) {
			// Highlights map their crop through this matrix, so they must get it whenever it
			// changes.
			hv.setMatrix(matrix);
		}
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The view size is final only here, so the fit is redone on every layout.
		fitImage();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The image matrix works inside the padding, like ImageView's own drawing.
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		for (HighlightView hv : mHighlightViews) {
			hv.draw(canvas);
		}
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The touch point moves into the padded space in which the matrix and highlights draw.
		float x = event.getX() - getPaddingLeft();
		float y = event.getY() - getPaddingTop();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mMotionHighlightView = null;
			for (HighlightView hv : mHighlightViews) {
				int edge = hv.getHit(x, y);
				// The first highlight in list order that the touch hits takes the whole gesture.
				if (edge != HighlightView.GROW_NONE) {
					mMotionHighlightView = hv;
					mMotionEdge = edge;
					mLastX = x;
					mLastY = y;
					break;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mMotionHighlightView != null) {
				// Each move passes only the change since the last event, so nothing is applied
				// twice.
				mMotionHighlightView.handleMotion(mMotionEdge, x - mLastX, y - mLastY);
				mLastX = x;
				mLastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mMotionHighlightView = null;
			break;
		default:
			break;
		}
		// Always consumed, so the view keeps receiving the moves and the up of every gesture, even
		// one that missed every highlight.
		return true;
	}
}
