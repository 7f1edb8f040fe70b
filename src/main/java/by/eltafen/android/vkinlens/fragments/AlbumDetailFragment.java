/*
 * Shows the photos of one album, taken from the "ITEM" argument, in a grid where the user can
 * select them. load() sets up the grid once, sets its column count from "COUNT_COL" (default 3),
 * shows either the delete or the send-to-friend button depending on whether the signed-in user
 * owns the album, and requests the album's photos. applyUI() builds the adapter from the returned
 * list and sends grid clicks and selection changes through it. In single-photo mode a selection
 * change makes the host activity act at once; otherwise the bottom panel slides in or out.
 * getSelectedList, clearSelectedList and onDeleteItem use the adapter created in applyUI(), so
 * they need it to have run first.
 */
package by.eltafen.android.vkinlens.fragments;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;

import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.vkinlens.CommonPhotoActionActivity;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.XLoadArrayFragment;
import by.eltafen.android.vkinlens.adapter.AlbumDetailAdapter;
import by.eltafen.android.vkinlens.adapter.CommonSelectionAdapter;
import by.eltafen.android.vkinlens.vk.VkClient;
import by.eltafen.android.vkinlens.vk.VkOAuthHelper;
import by.eltafen.android.vkinlens.vk.bo.PhotoAlbum;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;

import java.util.List;

public class AlbumDetailFragment extends XLoadArrayFragment<PhotoItem> {

    private AlbumDetailAdapter albumDetailAdapter;

    private List<PhotoItem> list;

    private GridView gridView;

    @Override
    public int getFragmentLayout() {
        // Selection mode ("IS_SELECT_PHOTO", default false) uses its own layout; without the flag
        // the normal layout is used.
        return getArguments().getBoolean("IS_SELECT_PHOTO", false) ? R.layout.fragment_album_detail_select_photo : R.layout.fragment_album_detail;
    }

    @Override
    public void load() {
        // gridView also acts as a first-run flag: setup and the network request happen only while
        // it is null, so later calls just show the grid again.
        if (gridView == null) {
            gridView = (GridView) getView().findViewById(android.R.id.list);
            int col = getArguments().getInt("COUNT_COL", 3);
            gridView.setNumColumns(col);
            PhotoAlbum album = getArguments().getParcelable("ITEM");
            // Button toggling is skipped in selection mode. Own albums show delete and hide
            // send-to-friend, and other users' albums get the opposite.
            if (!getArguments().getBoolean("IS_SELECT_PHOTO", false)) {
                Long ownerId = Long.valueOf(album.getOwnerId());
                if (ownerId.equals(VkOAuthHelper.getUid())) {
                    getView().findViewById(R.id.delete).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.toFriend).setVisibility(View.GONE);
                } else {
                    getView().findViewById(R.id.delete).setVisibility(View.GONE);
                    getView().findViewById(R.id.toFriend).setVisibility(View.VISIBLE);
                }
            }
            // Runs only on the first load, so coming back to the fragment does not fetch the album
            // again.
            VkClient.getInstance().getPhotosForAlbum(album, this, true, this);
        }
        gridView.setVisibility(View.VISIBLE);
    }

    @Override
    public void applyUI(List<PhotoItem> result) {
        list = result;
        // applyUI() may run with the field still unset, so it looks up the grid itself.
        if (gridView == null) {
            gridView = (GridView) getView().findViewById(android.R.id.list);
        }
        int col = getArguments().getInt("COUNT_COL", 3);
        // needResult just mirrors the selection-mode flag. The adapter also gets the view width,
        // the large-screen flag and the column count, which it needs to size the cells.
        boolean needResult = false;
        if (getArguments().getBoolean("IS_SELECT_PHOTO", false)) {
            needResult = true;
        }
        albumDetailAdapter = new AlbumDetailAdapter(getContext(), getArguments().<PhotoAlbum>getParcelable("ITEM"), result, getView().getWidth(), isLarge(), col, needResult);
        albumDetailAdapter.setOnSelectionChangedListener(new CommonSelectionAdapter.OnSelectionChangedListener() {
            @Override
            public void selecteionChanged(boolean isEmpty) {
                // With "select_only_one_photo", every selection change asks the host to act on the
                // selected photos at once; the cast requires the host to be a
                // CommonPhotoActionActivity.
                if (getArguments().getBoolean("select_only_one_photo", false)) {
                    ((CommonPhotoActionActivity)getActivity()).syncAndAction(CommonPhotoActionActivity.PHOTOS_SELECTED);
                } else {
                    View view = getView().findViewById(R.id.bottomPanel);
                    int visibility = isEmpty ? View.GONE : View.VISIBLE;
                    // The animation plays only when the visibility actually changes. For example,
                    // picking a first photo (isEmpty false, panel GONE) plays pull-in, while
                    // picking a second one keeps it VISIBLE and plays nothing.
                    if (visibility != view.getVisibility()) {
                        int idAnimation = R.anim.pull_in_from_bottom;
                        if (isEmpty) {
                            idAnimation = R.anim.pull_out_to_bottom;
                        }
                        view.startAnimation(AnimationUtils.loadAnimation(getContext(), idAnimation));
                    }
                    getView().findViewById(R.id.bottomPanel)
                            .setVisibility(visibility);
                    // The host activity is told of the change too, but only if it implements the
                    // listener.
                    if (getActivity() instanceof CommonSelectionAdapter.OnSelectionChangedListener) {
                        ((CommonSelectionAdapter.OnSelectionChangedListener)getActivity()).selecteionChanged(isEmpty);
                    }
                }
            }
        });
        gridView.setAdapter(albumDetailAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks and long clicks are passed to the adapter with the tapped cell view, so
                // the adapter decides on selection; the long-click result tells the grid whether
                // the event was consumed.
                albumDetailAdapter.onClick(view);
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
                return albumDetailAdapter.onLongClick(view);
            }
        });
    }

    public void onDeleteItem(final PhotoItem photo) {
        // The deletion callback does nothing. The photo is removed from the adapter right away
        // rather than after the server replies.
        VkClient.getInstance().deletePhoto(this, photo, new ISuccess<PhotoItem>() {
            @Override
            public void success(PhotoItem object) {}
        });
        albumDetailAdapter.remove(photo);
        albumDetailAdapter.notifyDataSetChanged();
    }

    public void setCheckMode(boolean isCheck) {
        // The null check allows this call before applyUI() has built the adapter.
        if (albumDetailAdapter != null) {
            albumDetailAdapter.setCheckMode(isCheck);
        }
    }

    public List<PhotoItem> getSelectedList() {
        return albumDetailAdapter.getSelectedPhoto();
    }

    public void clearSelectedList() {
        albumDetailAdapter.clearSelectedPhoto();
    }

    /**
     * Returns the same album argument that load() requested photos for.
     */
    public PhotoAlbum getItem() {
        return getArguments().getParcelable("ITEM");
    }
}
