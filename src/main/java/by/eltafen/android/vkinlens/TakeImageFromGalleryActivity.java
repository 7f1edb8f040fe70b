/*
 * Skips the chooser and opens the gallery directly, keeping the parent's result handling.
 */
package by.eltafen.android.vkinlens;

public class TakeImageFromGalleryActivity extends TakeImageActivity {
	
	@Override
	public void openActivity() {
		getFromGallery();
	}

}
