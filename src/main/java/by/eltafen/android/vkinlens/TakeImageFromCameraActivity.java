/*
 * Skips the chooser and starts the camera directly, keeping the parent's result handling.
 */
package by.eltafen.android.vkinlens;

public class TakeImageFromCameraActivity extends TakeImageActivity{
	
	@Override
	public void openActivity() {
		takePhoto();
	}

}
