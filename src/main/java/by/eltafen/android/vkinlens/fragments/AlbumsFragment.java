/*
 * Lists photo albums for the user passed as "ITEM" or, when there is none, for the signed-in user,
 * and decides where a tap on an album leads. refresh() stores that user in currentUser and asks
 * VkClient for the albums. applyUI() removes the album given as "filter_item" and passes the rest
 * to the cached-list base class; on large screens showing the user's own albums it then opens the
 * first album. onItemClick branches on mode. In picker modes it either forwards to
 * AlbumDetailActivity or hands the album back to SelectAlbumActivity. Otherwise the sync album,
 * the user's own albums on a large screen and all other albums each open a different screen or
 * pane. A long press offers to delete an album.
 */
package by.eltafen.android.vkinlens.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

import by.eltafen.android.common.adapter.AbstractAdapter;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.ui.DialogBuilder;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vkinlens.AlbumDetailActivity;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.SelectAlbumActivity;
import by.eltafen.android.vkinlens.SyncAlbumDetailActivity;
import by.eltafen.android.vkinlens.XActivity;
import by.eltafen.android.vkinlens.adapter.AlbumsAdapter;
import by.eltafen.android.vkinlens.fragments.common.CachedArrayListFragment;
import by.eltafen.android.vkinlens.utils.PreferenceHelper;
import by.eltafen.android.vkinlens.vk.VkClient;
import by.eltafen.android.vkinlens.vk.bo.PhotoAlbum;

import java.util.Iterator;
import java.util.List;

public class AlbumsFragment extends CachedArrayListFragment<PhotoAlbum> {

    /**
     * Null means the signed-in user's albums. Both refresh() and getFilterQuery() reset this field
     * and read it again from the arguments.
     */
    private UserItem currentUser;

    private PhotoAlbum selectedAlbum;

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_albums;
    }

    @Override
    public void refresh(boolean isShowLoading, boolean isCheckInternet) {
        // Resetting first means a missing "ITEM" argument always stands for the signed-in user and
        // never leaves an old value behind.
        currentUser = null;
        Bundle arguments = getArguments();
        if (arguments != null) {
            currentUser = arguments.getParcelable("ITEM");
        }

        // Both flags are passed straight on, and this fragment is the callback for the result.
        VkClient.getInstance().executeAlbums(this, currentUser, isShowLoading, isCheckInternet, this);
    }

    @Override
    public BaseModel.ICreator<PhotoAlbum> getCreator() {
        return PhotoAlbum.MODEL_CREATOR;
    }

    @Override
    public void applyUI(List<PhotoAlbum> result) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The album given as "filter_item" is left out of the list. The loop stops at the
            // first album with a matching aid, so only one entry is removed, and getAid() must not
            // be null.
            PhotoAlbum filterItem = arguments.getParcelable("filter_item");
            if (filterItem != null) {
                Iterator<PhotoAlbum> iterator = result.iterator();
                while (iterator.hasNext()) {
                    PhotoAlbum next = iterator.next();
                    if (next.getAid().equals(filterItem.getAid())) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }

        super.applyUI(result);
        if (currentUser != null) {
            currentUser.getUid();
        }
        // On large screens, when the list is the user's own and not a picker, the first album
        // opens on its own; for example, with three albums this calls onItemClick(result.get(0)).
        if (isLarge() && currentUser == null) {
            if (!isNeedResult() && result != null && !result.isEmpty()) {
                onItemClick(result.get(0));
            }
        }
    }

    /**
     * Either flag makes the fragment a picker. Null arguments mean normal browsing.
     */
    private boolean isNeedResult() {
        Bundle arguments = getArguments();
        return arguments != null && (arguments.getBoolean("need_result", false) || arguments.getBoolean("IS_SELECT_PHOTO", false));
    }

    @Override
    public void init() {
        // A long press on any album opens a delete confirmation; no ownership check is made here.
        getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
                final PhotoAlbum album = (PhotoAlbum) adapterView.getItemAtPosition(i);
                AlertDialog.Builder builder = DialogBuilder.createBuilder(getContext());
                builder.setTitle(R.string.title_album_delete);
                builder.setMessage(getString(R.string.description_album_delete, album.getTitle()));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Any failure while dismissing is ignored, so the deletion below still
                        // goes ahead.
                        try {
                            dialogInterface.dismiss();
                        } catch (Exception e) {

                        }
                        // The deletion callback is empty. The album is removed from the adapter
                        // right away rather than after the server replies.
                        VkClient.getInstance().deletePhotoAlbum(AlbumsFragment.this, album, new ISuccess<PhotoAlbum>() {
                            @Override
                            public void success(PhotoAlbum object) {

                            }
                        });
                        getAdapter().remove(album);
                        getAdapter().notifyDataSetChanged();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {}
                    }
                });
                try {
                    AlertDialog dialog = builder.create();
                    // The window background is made transparent only on API levels above
                    // GINGERBREAD_MR1.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    }
                    dialog.show();
                } catch (Exception e) {}
                // Returning true consumes the long press, so no normal item click follows.
                return true;
            }
        });
    }

    @Override
    public void onItemClick(PhotoAlbum album) {
        FragmentActivity activity = getActivity();
        // A detached fragment has no activity, so the tap is ignored.
        if (activity == null) {
            return;
        }
        if (getArguments() != null && isNeedResult()) {
            // When picking photos, the album's detail activity opens with
            // FLAG_ACTIVITY_FORWARD_RESULT, so its result goes back to whoever started this
            // activity, and this activity then finishes. The other picker mode hands the album
            // straight to SelectAlbumActivity.
            if (getArguments().getBoolean("IS_SELECT_PHOTO", false)) {
                Intent intent = new Intent(activity, AlbumDetailActivity.class);
                intent.putExtra("ITEM", album);
                // True when no user argument was given, meaning the albums are the signed-in
                // user's.
                intent.putExtra("is_current_user", currentUser == null);
                intent.putExtra("IS_SELECT_PHOTO", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                intent.putExtra("IS_SELECT_PHOTO", true);
                intent.putExtra("select_only_one_photo", getArguments().getBoolean("select_only_one_photo", false));
                startActivity(intent);
                getActivity().finish();
            } else {
                ((SelectAlbumActivity) activity).setAlbumResult(album);
            }
        } else {
            View btnAddPhoto = activity.findViewById(R.id.btnAddPhoto);

            // The album whose aid matches the one stored in preferences is treated separately.
            // Phones open SyncAlbumDetailActivity, and large screens show SyncDetailFragment in
            // the right pane with the add-photo button hidden.
            if (album.getAid().equals(PreferenceHelper.getAlbumId())) {
                if (!isLarge()) {
                    Intent intent = new Intent(activity, SyncAlbumDetailActivity.class);
                    intent.putExtra("ITEM", album);
                    intent.putExtra("is_current_user", currentUser == null);
                    startActivity(intent);
                } else {
                    if (btnAddPhoto != null) {
                        btnAddPhoto.setVisibility(View.GONE);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("ITEM", album);
                    ((XActivity) activity).replaceFragment(R.id.rightFragmentContainer, "detail", new SyncDetailFragment(), bundle);
                }
            } else {
                // Own albums on large screens open AlbumDetailFragment in the right pane with five
                // columns and show the add-photo button. Every other case opens
                // AlbumDetailActivity.
                Long ownerId = Long.valueOf(album.getOwnerId());
                boolean isOwner = ownerId.equals(VkOAuthHelper.getUid());
                if (isOwner && isLarge()) {
                    if (btnAddPhoto != null) {
                        btnAddPhoto.setVisibility(View.VISIBLE);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("ITEM", album);
                    bundle.putInt("COUNT_COL", 5);
                    album.setSelected(true);
                    ((XActivity) activity).replaceFragment(R.id.rightFragmentContainer, "detail", new AlbumDetailFragment(), bundle);
                } else {
                    Intent intent = new Intent(activity, AlbumDetailActivity.class);
                    intent.putExtra("ITEM", album);
                    intent.putExtra("is_current_user", currentUser == null);
                    startActivity(intent);
                }
            }
            // On large screens the highlight moves by object reference. After tapping A and then
            // B, A is cleared and B is marked; tapping B again changes nothing.
            if (isLarge() && (selectedAlbum == null || album != selectedAlbum)) {
                if (selectedAlbum != null) {
                    selectedAlbum.setSelected(false);
                }
                album.setSelected(true);
                selectedAlbum = album;
                getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public AbstractAdapter<PhotoAlbum> createAdapter(List<PhotoAlbum> data) {
        return new AlbumsAdapter(getContext(), data);
    }

    @Override
    public int getPullToRefreshViewId() {
        // The view with this id supplies the pull-to-refresh list used by the base class.
        return R.id.listView;
    }

    @Override
    public String getFilterQuery() {
        // The user is read here as well, so the filter is correct even if this runs before
        // refresh().
        currentUser = null;
        Bundle arguments = getArguments();
        if (arguments != null) {
            currentUser = arguments.getParcelable("ITEM");
        }
        // The filter is keyed by owner id. A user argument with uid 5 gives "getOwnerId=5";
        // without one, the signed-in user's uid is used.
        return currentUser != null ? "getOwnerId=" + currentUser.getUid() : "getOwnerId=" + VkOAuthHelper.getUid();
    }
}
