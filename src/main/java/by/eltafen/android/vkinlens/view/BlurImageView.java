/*
 * Shows a bitmap with a mask drawable punched out of a copy of it near a given point, leaving
 * see-through holes. setImageBitmap keeps the last non-null bitmap as the source. setImageBlur
 * draws that source into a new bitmap and erases the mask area from it with DST_OUT, then shows
 * the copy. updateBlur erases the mask again onto the same canvas at offsets that grow on each
 * call.
 */
package by.eltafen.android.vkinlens.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import by.eltafen.android.common.ContextHolder;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.vkinlens.R;

import com.google.android.imageloader.ImageLoader;

public class BlurImageView extends ImageView {

	/**
	 * Source bitmap for every punch; only setImageBitmap sets it, so showing the punched copy
	 * leaves the source unchanged.
	 */
	private Bitmap bm;
	private Canvas canvas;
	private Paint paint;
	private Bitmap mask;
	private Bitmap mutable;
	private boolean isImageLoaded = false;

    public BlurImageView(Context context) {
        super(context);
    }

    public BlurImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    /**
     * Starting at 0 and growing by 100 on each updateBlur call.
     */
    int offsetX = 0;
    int offsetY = 0;

    /**
     * Does nothing until a non-null bitmap has been set.
     */
    public void setImageBlur(int x, int y) {
if (bm != null) {
    ImageLoader.clear(mutable);
	// Each call starts from a fresh copy, so holes from earlier calls do not pile up.
	mutable = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
	canvas = new Canvas(mutable);

	if (paint == null) {
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
	}
	Log.xd(this, "x" + x + "y" + y);
	canvas.drawBitmap(bm, 0, 0, paint);
	// DST_OUT erases destination pixels where the mask is opaque, in proportion to the mask's
	// alpha.
	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	if (mask == null) {
		mask = ((BitmapDrawable) ContextHolder.getInstance().getContext().getResources().getDrawable(R.drawable.mask)).getBitmap();
	}
	// The point is made relative to the view, then shifted left by one mask width and up by two
	// mask heights; for example, x=300, left=100 and a mask 50 wide give a left edge of 150.
	canvas.drawBitmap(mask, x - getLeft() - mask.getWidth(), y - getTop() - mask.getHeight()*2, paint);
	
	paint.setXfermode(null);
	// Calls the superclass directly so that the source bitmap is not replaced by the punched copy.
	super.setImageBitmap(mutable);
}
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
	if (bm != null) {
		this.bm = bm;
	}
        super.setImageBitmap(bm);
    }

    /**
     * Only works after setImageBlur has created the canvas; it draws into the punched copy and
     * then shows the source bitmap.
     */
    public void updateBlur() {
	if (canvas != null) {
	offsetX += 100;
	offsetY += 100;
	overlay(canvas, offsetX, offsetY);
	super.setImageBitmap(bm);
	}
    }

    @Override
    public void draw(Canvas canvas) {
	if (isImageLoaded) {
        super.draw(canvas);
	} else {
        super.draw(canvas);
	}
    }

    @Override
    protected void onDraw(Canvas canvas) {

	super.onDraw(canvas);
    }

    private void overlay(Canvas canvas, int x, int y) {
	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	Bitmap bitmap = ((BitmapDrawable) ContextHolder.getInstance().getContext().getResources().getDrawable(R.drawable.mask)).getBitmap();
	canvas.drawBitmap(bitmap, x, y, paint);
	paint.setXfermode(null);
    }

}
