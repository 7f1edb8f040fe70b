/*
 * Shows the albums fragment in photo-picking mode and forwards whether only one photo may be
 * chosen.
 */
package by.eltafen.android.vkinlens;

import android.os.Bundle;

import by.eltafen.android.vkinlens.fragments.AlbumsFragment;

public class SelectPhotoActivity extends XActivity {
	
	public static final String IS_NEED_PHOTO_RESULT = "is_need_photo_result";
	public static final String SELECT_ONLY_ONE_PHOTO = "select_only_one_photo";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_select);
        Bundle args = new Bundle();
        args.putBoolean(IS_NEED_PHOTO_RESULT, true);
        args.putBoolean("IS_SELECT_PHOTO", true);
        // Defaults to false, so several photos may be picked, when the caller omits the extra.
        args.putBoolean(SELECT_ONLY_ONE_PHOTO,getIntent().getBooleanExtra(SELECT_ONLY_ONE_PHOTO,false));
        addFragment(R.id.fragmentContainer, "albums", new AlbumsFragment(), args);
    }
    
}
