/*
 * Shows the albums fragment in pick mode and returns the album chosen there to the caller.
 */
package by.eltafen.android.vkinlens;

import android.content.Intent;
import android.os.Bundle;

import by.eltafen.android.vkinlens.fragments.AlbumsFragment;
import by.eltafen.android.vkinlens.vk.bo.PhotoAlbum;

public class SelectAlbumActivity extends XActivity {
	
	public static final String IS_NEED_RESULT = "need_result";
	public static final String FILTER_ITEM = "filter_item";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_select);
        Bundle args = new Bundle();
        args.putBoolean(IS_NEED_RESULT, true);
        // Any filter item from the caller is forwarded to the fragment, or null if the caller sent
        // none.
        args.putParcelable(FILTER_ITEM,getIntent().getParcelableExtra(FILTER_ITEM));
        addFragment(R.id.fragmentContainer, "albums", new AlbumsFragment(), args);
    }
    
    
    /**
     * Posts to the UI thread, so a background thread may call it. The album is returned under the
     * key item with RESULT_OK, and then the activity finishes.
     */
    public void setAlbumResult(final PhotoAlbum album) {
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.putExtra("item", album);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
    	
    	
	}
    
    
}
