/*
 * Contract for a filter that produces a result bitmap from a source.
 */
package by.eltafen.android.vkinlens.photo.filter;

import android.graphics.Bitmap;

public interface IFilterApply {
	
	public Bitmap apply(Bitmap src, boolean clear, boolean isCreation);

}
