package by.eltafen.android.vkinlens;

import by.eltafen.android.vkinlens.utils.PreferenceHelper;
import by.eltafen.android.vkinlens.vk.bo.PhotoAlbum;

/**
 * Asks on the first start which of the user's albums is synced with the device, and stores it.
 */
public class SyncAlbumSelectActivity extends SelectAlbumActivity {

    /**
     * The album list goes under a line that says what the sync album is.
     */
    @Override
    public void setContentView(int layoutResID) {
        // The layout id passed in is ignored. This layout always replaces it.
        super.setContentView(R.layout.sync_album_select);
    }

    @Override
    public void setAlbumResult(PhotoAlbum album) {
        // The chosen album id is stored first. The parent then handles the result as for any
        // selection.
        PreferenceHelper.setAlbumId(album.getAid());
        super.setAlbumResult(album);
    }
}
