/*
 * Reads and writes the sync album id as a long preference under one key; reading returns -1 when
 * nothing has been saved.
 */
package by.eltafen.android.vkinlens.utils;

public class PreferenceHelper extends by.eltafen.android.common.preference.PreferenceHelper {

    private static final String SYNC_ALBUM_ID = "sync_album_id";

    public static Long getAlbumId() {
        return PreferenceHelper.getLong(SYNC_ALBUM_ID, -1L);
    }

    public static void setAlbumId(Long id) {
        PreferenceHelper.set(SYNC_ALBUM_ID, id.longValue());
    }

}
