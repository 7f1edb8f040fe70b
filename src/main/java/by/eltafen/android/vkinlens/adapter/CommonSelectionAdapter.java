/*
 * Base for photo grids that support both opening a photo and multi-selection. A long click toggles
 * the PhotoItem stored as the view's tag, updates the selected list, repaints the view and
 * notifies the listener. A plain click opens ImagesViewerActivity only while nothing is selected
 * and check mode is off; otherwise it acts like a long click. Subclasses must tag views with their
 * PhotoItem and compute photoWidth in initWidth.
 */
package by.eltafen.android.vkinlens.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import by.eltafen.android.common.adapter.AbstractAdapter;
import by.eltafen.android.vkinlens.ImagesViewerActivity;
import by.eltafen.android.vkinlens.vk.VkClient;
import by.eltafen.android.vkinlens.vk.bo.PhotoAlbum;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Common Selection Adapter
 *
 */
public abstract class CommonSelectionAdapter extends AbstractAdapter<PhotoItem> implements View.OnLongClickListener, View.OnClickListener {

    /**
     * Pixel width of one photo cell, set by the subclass's initWidth.
     */
    protected int photoWidth;
    private OnSelectionChangedListener selectionChangedListener;

    private int col = 3;

    public int getCol() {
        return col;
    }

    /**
     * Holds the items in the order they were selected; getSelectedPhoto returns this list itself,
     * not a copy.
     */
    private List<PhotoItem> selectedPhoto = new ArrayList<PhotoItem>();
    /**
     * When true, the next plain click selects instead of opening the viewer, and the mode is then
     * switched off.
     */
    private boolean isSelectedMode = false;
    private PhotoAlbum photoAlbum;


    public CommonSelectionAdapter(Context c, int layout, PhotoAlbum photoAlbum, List<PhotoItem> src, int width, boolean isLarge, int col) {
        super(c, layout, src);
        // col is set before initWidth because subclass implementations such as AlbumDetailAdapter
        // divide by getCol(); swapping the lines would use the default of 3.
        this.col = col;
        initWidth(c, width, isLarge);
        this.photoAlbum = photoAlbum;
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener selectionChangedListener) {
        this.selectionChangedListener = selectionChangedListener;
    }

    @Override
    public boolean onLongClick(View view) {
        // The item flag and the list are kept in step: a newly selected item is appended and a
        // deselected one removed. Returning true consumes the long press.
        PhotoItem item = (PhotoItem) view.getTag();
        item.setSelected(!item.isSelected());
        if (item.isSelected()) {
            addSelected(item);
        } else {
            removeSelected(item);
        }
        if (item.isSelected()) {
            view.setBackgroundColor(0xFF6590B6);
        } else {
            view.setBackgroundColor(0);
        }
        return true;
    }

    private void removeSelected(PhotoItem item) {
        selectedPhoto.remove(item);
        if (selectionChangedListener != null) {
            // The listener receives true when the last selected item has been removed.
            selectionChangedListener.selecteionChanged(selectedPhoto.isEmpty());
        }
    }

    private void addSelected(PhotoItem item) {
        selectedPhoto.add(item);
        if (selectionChangedListener != null) {
            selectionChangedListener.selecteionChanged(selectedPhoto.isEmpty());
        }
    }

    @Override
    public void onClick(View view) {
        if (selectedPhoto.isEmpty() && !isSelectedMode) {
            PhotoItem item = (PhotoItem) view.getTag();
            Intent intent = new Intent(getContext(), ImagesViewerActivity.class);
            List<PhotoItem> listSyncedPhotos;
            List<PhotoItem> cachedSyncedPhoto = VkClient.getInstance().getListSyncedPhotos();
            // For the sync grid, a non-empty cached synced list from VkClient goes to the viewer
            // instead of the adapter's own list, and the index is looked up in whichever list was
            // chosen.
            if (this instanceof SyncPhotoAdapter && cachedSyncedPhoto != null && !cachedSyncedPhoto.isEmpty()) {
                listSyncedPhotos = cachedSyncedPhoto;
            } else {
                listSyncedPhotos = getList();
            }
            intent.putExtra("index", listSyncedPhotos.indexOf(item));
            intent.putExtra("album", photoAlbum);
            intent.putParcelableArrayListExtra("photos", (ArrayList<? extends Parcelable>) listSyncedPhotos);
            getContext().startActivity(intent);
        } else {
            onLongClick(view);
            isSelectedMode  = false;
        }
    }

    public abstract void initWidth(Context c, int width, boolean isLarge);

    public List<PhotoItem> getSelectedPhoto() {
        return selectedPhoto;
    }

    public void clearSelectedPhoto() {
        selectedPhoto.clear();
        if (selectionChangedListener != null) {
            selectionChangedListener.selecteionChanged(selectedPhoto.isEmpty());
        }
    }


    public void setCheckMode(boolean selected) {
        if (!selected) {
            // Flags are cleared on each item before the list is emptied, because the list is the
            // only way to reach them here; notifyDataSetChanged then redraws the highlights.
            for (PhotoItem photoItem : selectedPhoto) {
                photoItem.setSelected(false);
            }
            clearSelectedPhoto();
            notifyDataSetChanged();
            isSelectedMode = false;
        } else {
            isSelectedMode = selected;
        }
    }

    public interface OnSelectionChangedListener {

        public void selecteionChanged(boolean empty);
    }
}
