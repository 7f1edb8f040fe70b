package by.eltafen.android.vkinlens.crop.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop rectangle (or circle) over the image: kept in image coordinates, shown through the
 * image matrix with the outside dimmed, moved or resized by touch inside the image bounds.
 */
public class HighlightView {

	/**
	 * The GROW values are bit flags that combine for a corner. MOVE is never combined with them.
	 */
	static final int GROW_NONE = 0;
	static final int GROW_LEFT = 1;
	static final int GROW_RIGHT = 2;
	static final int GROW_TOP = 4;
	static final int GROW_BOTTOM = 8;
	static final int MOVE = 16;

	private final View mView;
	private final float mHysteresis;
	private final Paint mDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Matrix mMatrix = new Matrix();
	private RectF mImageRect = new RectF();
	private RectF mCropRect = new RectF();
	private boolean mCircle;
	private boolean mMaintainAspectRatio;
	private float mAspect = 1f;
	private boolean mFocused;

	public HighlightView(View view) {
		mView = view;
		float density = view.getResources().getDisplayMetrics().density;
		// How far from an edge a touch still grabs it, in screen pixels.
		mHysteresis = 20 * density;
		mDimPaint.setColor(0x99000000);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setStrokeWidth(2 * density);
	}

	/**
	 * imageRect and cropRect are in image coordinates; m maps them onto the view.
	 */
	public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle, boolean maintainAspectRatio) {
		// Copies are kept, so later changes to the caller's objects do not move the crop.
		mMatrix = new Matrix(m);
		mImageRect = new RectF(imageRect);
		mCropRect = new RectF(cropRect);
		mCircle = circle;
		// A circle always keeps its aspect.
		mMaintainAspectRatio = circle || maintainAspectRatio;
		// A crop of height 0 keeps the previous aspect, which starts at 1.
		if (cropRect.height() > 0) {
			mAspect = cropRect.width() / cropRect.height();
		}
	}

	void setMatrix(Matrix m) {
		mMatrix = new Matrix(m);
	}

	public void setFocus(boolean focus) {
		mFocused = focus;
		mView.invalidate();
	}

	/**
	 * The crop in image coordinates; a kept aspect gives equal rounding to both sides.
	 */
	public Rect getCropRect() {
		int left = Math.round(mCropRect.left);
		int top = Math.round(mCropRect.top);
		// Rounding the size rather than the right edge keeps equal sizes equal. Left 10.4 with
		// width 100.4 gives 10 to 110, not 10 to 111.
		return new Rect(left, top, left + Math.round(mCropRect.width()), top + Math.round(mCropRect.height()));
	}

	private RectF getScreenRect() {
		RectF r = new RectF();
		mMatrix.mapRect(r, mCropRect);
		return r;
	}

	void draw(Canvas canvas) {
		RectF r = getScreenRect();
		Path path = new Path();
		if (mCircle) {
			path.addOval(r, Path.Direction.CW);
		} else {
			path.addRect(r, Path.Direction.CW);
		}
		if (mFocused) {
			// The inverse fill covers everything outside the crop.
			path.setFillType(Path.FillType.INVERSE_WINDING);
			canvas.drawPath(path, mDimPaint);
			// Set back so that the outline strokes the shape itself.
			path.setFillType(Path.FillType.WINDING);
		}
		mOutlinePaint.setColor(mFocused ? Color.WHITE : Color.GRAY);
		canvas.drawPath(path, mOutlinePaint);
	}

	/**
	 * Which edges (or MOVE inside) a touch at view point x, y grabs; GROW_NONE for none.
	 */
	int getHit(float x, float y) {
		RectF r = getScreenRect();
		int edge = GROW_NONE;
		// The edge bands reach mHysteresis beyond the shape on each side.
		boolean inY = y >= r.top - mHysteresis && y < r.bottom + mHysteresis;
		boolean inX = x >= r.left - mHysteresis && x < r.right + mHysteresis;
		if (inY) {
			// Only the nearer of the two edges can be grabbed, so a small crop never grows on both
			// sides at once.
			if (Math.abs(x - r.left) <= Math.abs(x - r.right)) {
				edge |= Math.abs(x - r.left) < mHysteresis ? GROW_LEFT : 0;
			} else {
				edge |= Math.abs(x - r.right) < mHysteresis ? GROW_RIGHT : 0;
			}
		}
		if (inX) {
			if (Math.abs(y - r.top) <= Math.abs(y - r.bottom)) {
				edge |= Math.abs(y - r.top) < mHysteresis ? GROW_TOP : 0;
			} else {
				edge |= Math.abs(y - r.bottom) < mHysteresis ? GROW_BOTTOM : 0;
			}
		}
		// MOVE applies only when no edge is near and the point lies inside the crop.
		if (edge == GROW_NONE && r.contains(x, y)) {
			edge = MOVE;
		}
		return edge;
	}

	/**
	 * Moves or resizes by a finger step dx, dy in view pixels, staying inside the image.
	 */
	void handleMotion(int edge, float dx, float dy) {
		RectF screen = getScreenRect();
		// Guards the division below against a crop or matrix of zero width.
		if (screen.width() <= 0 || mCropRect.width() <= 0) {
			return;
		}
		// One factor for both axes holds because fitImage scales x and y alike.
		float scale = screen.width() / mCropRect.width();
		dx /= scale;
		dy /= scale;
		if (edge == MOVE) {
			// Clamps the step so the crop stops at the image border. The clamp bounds stay in
			// order only while the crop fits inside the image.
			dx = Math.max(mImageRect.left - mCropRect.left, Math.min(mImageRect.right - mCropRect.right, dx));
			dy = Math.max(mImageRect.top - mCropRect.top, Math.min(mImageRect.bottom - mCropRect.bottom, dy));
			mCropRect.offset(dx, dy);
		} else {
			// The crop may not shrink below twice the grab distance, in image pixels, nor may that
			// limit exceed the image's shorter side.
			float min = Math.min(2 * mHysteresis / scale, Math.min(mImageRect.width(), mImageRect.height()));
			// A step that would leave the image or get too small is retried shorter.
			for (int i = 0; i < 4; i++, dx /= 2, dy /= 2) {
				RectF r = grow(edge, dx, dy);
				if (r.width() >= min && r.height() >= min && mImageRect.contains(r)) {
					mCropRect.set(r);
					break;
				}
			}
		}
		mView.invalidate();
	}

	private RectF grow(int edge, float dx, float dy) {
		RectF r = new RectF(mCropRect);
		if ((edge & GROW_LEFT) != 0) {
			r.left += dx;
		}
		if ((edge & GROW_RIGHT) != 0) {
			r.right += dx;
		}
		if ((edge & GROW_TOP) != 0) {
			r.top += dy;
		}
		if ((edge & GROW_BOTTOM) != 0) {
			r.bottom += dy;
		}
		if (mMaintainAspectRatio) {
			boolean horizontal = (edge & (GROW_LEFT | GROW_RIGHT)) != 0;
			boolean vertical = (edge & (GROW_TOP | GROW_BOTTOM)) != 0;
			// The larger step leads; the other side follows on its grabbed edge, or around the
			// centre when none of its edges is grabbed.
			if (horizontal && (!vertical || Math.abs(dx) >= Math.abs(dy))) {
				// Height follows from width: aspect 2 and width 300 give height 150.
				float h = r.width() / mAspect;
				if ((edge & GROW_TOP) != 0) {
					r.top = r.bottom - h;
				} else if ((edge & GROW_BOTTOM) != 0) {
					r.bottom = r.top + h;
				} else {
					float cy = r.centerY();
					r.top = cy - h / 2;
					r.bottom = cy + h / 2;
				}
			} else {
				float w = r.height() * mAspect;
				if ((edge & GROW_LEFT) != 0) {
					r.left = r.right - w;
				} else if ((edge & GROW_RIGHT) != 0) {
					r.right = r.left + w;
				} else {
					float cx = r.centerX();
					r.left = cx - w / 2;
					r.right = cx + w / 2;
				}
			}
		}
		return r;
	}
}
