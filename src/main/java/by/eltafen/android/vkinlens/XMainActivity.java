/*
 * Main screen that switches between a fullscreen timeline view and tabbed fragments, routing
 * toolbar actions to the fragments tagged albums, detail or timeline. The album menu edits the
 * name and privacy of the album in the detail fragment through VkClient. A picture returned for
 * REQUEST_ADD_PICTURE is queued for upload to that album through UploadService. Sync actions go to
 * AlbumDetailActivity or SyncAlbumDetailActivity depending on the detail fragment's type.
 * Selection changes reported by CommonSelectionAdapter set the check button's state, which back
 * presses then consult.
 */
package by.eltafen.android.vkinlens;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.ui.DialogBuilder;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;
import by.eltafen.android.vkinlens.adapter.CommonSelectionAdapter;
import by.eltafen.android.vkinlens.fragments.AlbumDetailFragment;
import by.eltafen.android.vkinlens.fragments.AlbumsFragment;
import by.eltafen.android.vkinlens.fragments.SyncDetailFragment;
import by.eltafen.android.vkinlens.view.FullscreenView;
import by.eltafen.android.vkinlens.vk.VkClient;
import by.eltafen.android.vkinlens.vk.bo.PhotoAlbum;
import by.eltafen.android.vkinlens.vk.upload.UploadService;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public class XMainActivity extends MainActivity implements CommonSelectionAdapter.OnSelectionChangedListener {


    public void onAddPhotoClick(View v) {
        // Logs under the same event name as onCameraClick, but always asks TakeImageActivity for a
        // result, which onActivityResult then handles.
        FlurryAgent.logEvent("onCameraClick");
        Intent intent = new Intent(this, TakeImageActivity.class);
        intent.putExtra("need_result", true);
        startActivityForResult(intent, REQUEST_ADD_PICTURE);
    }

    public void onMenuClick(View v) {
        if (getCurrentTab().equals("albums")) {
            final Fragment detailFragment = getSupportFragmentManager().findFragmentByTag("detail");


            // The menu acts only on the albums tab, and only when a detail fragment is present and
            // is not an AlbumDetailFragment; that fragment is then cast to SyncDetailFragment to
            // get the album being edited.
            if (detailFragment == null || detailFragment instanceof AlbumDetailFragment) {
                return;
            }
            final PhotoAlbum item = ((SyncDetailFragment) detailFragment).getItem();
            DialogBuilder.options(this, R.string.menu, R.array.options_menu_album, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    // Option 0 opens the rename dialog for this album, and option 1 picks album
                    // privacy with the current value preselected. Any other option picks comment
                    // privacy from the same list, without preselection.
                    if (which == 0) {
                        createRenameAlbumDialog(item, R.string.create, new Runnable() {
                            @Override
                            public void run() {
                                AlbumsFragment fragment = (AlbumsFragment) getSupportFragmentManager().findFragmentByTag("albums");
                                if (fragment != null) {
                                    fragment.refresh(true, true);
                                }
                            }
                        });
                    } else if (which == 1) {
                        DialogBuilder.singleChooseOption(XMainActivity.this, R.string.menu_privacy, R.array.option_menu_privacy, item.getPrivacy(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int which) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {

                                }
                                // Only indexes 0 to 3 are sent; a higher index shows an API error
                                // toast instead. The local privacy changes only in the success
                                // callback, so the album keeps its old value unless the request
                                // succeeds.
                                if (which > 3) {
                                    Toast.makeText(XMainActivity.this, R.string.error_vk_api, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                VkClient.getInstance().editAlbum(XMainActivity.this, item, which, item.getCommentPrivacy(), new ISuccess<Integer>() {
                                    @Override
                                    public void success(Integer obj) {
                                        item.setPrivacy(which);
                                    }
                                });
                            }
                        });
                    } else {
                        DialogBuilder.options(XMainActivity.this, R.string.menu_privacy_comment, R.array.option_menu_privacy, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int which) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {

                                }
                                if (which > 3) {
                                    Toast.makeText(XMainActivity.this, R.string.error_vk_api, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Keeps the album privacy as it is and sends only the new comment
                                // privacy; setCommentPrivacy likewise waits for success.
                                VkClient.getInstance().editAlbum(XMainActivity.this, item, item.getPrivacy(), which, new ISuccess<Integer>() {
                                    @Override
                                    public void success(Integer obj) {
                                        item.setCommentPrivacy(which);
                                    }
                                });
                            }
                        });
                    }
                }
            });
        } else {
            super.onMenuClick(v);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Only RESULT_OK with REQUEST_ADD_PICTURE is handled, and only while a detail fragment
        // exists; that fragment is cast to AlbumDetailFragment to read the target album.
        switch(resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case REQUEST_ADD_PICTURE:
                        AlbumDetailFragment fragment = (AlbumDetailFragment) getSupportFragmentManager().findFragmentByTag("detail");
                        if (fragment != null) {
                            PhotoAlbum album = fragment.getItem();
                            final Uri selectedImage = imageReturnedIntent.getData();
                            // The upload entity carries the upload-server URL built with the album
                            // id and the save URL with a caption. The caption is the image URI's
                            // last path segment passed through StringUtil.encode; for example, a
                            // URI ending in /images/42 gives 42. The entity also holds the URI
                            // itself and the save type photo.
                            final VkUploadEntity vkUploadPhoto = new VkUploadEntity();
                            vkUploadPhoto.setUrlGetUploadServer(String.format("https://api.vkontakte.ru/method/photos.getUploadServer?aid=%s", album.getAid().toString()));
                            vkUploadPhoto.setUrlSave("https://api.vkontakte.ru/method/photos.save?caption=" + StringUtil.encode(selectedImage.getLastPathSegment()));
                            vkUploadPhoto.setUri(selectedImage);
                            vkUploadPhoto.setSaveType("photo");
                            final List<VkUploadEntity> attachs = new ArrayList<VkUploadEntity>();
                            attachs.add(vkUploadPhoto);
                            // The single entity is put in a list under the models extra, and the
                            // service is started with the ACTION_UPLOAD_PUT action string.
                            final Intent intent = new Intent(this, UploadService.class);
                            intent.setAction("by.eltafen.android.vk.ACTION_UPLOAD_PUT");
                            intent.putParcelableArrayListExtra("models", (ArrayList<? extends Parcelable>) attachs);
                            startService(intent);
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        View check = findViewById(R.id.abCheck);
        // While the check button is visible and selected, back goes to onCheckClick and never
        // reaches super, so that press is consumed there.
        if (check.getVisibility() == View.VISIBLE) {
            if (check.isSelected()) {
                onCheckClick(check);
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void selecteionChanged(boolean isEmpty) {
        // The button is selected exactly when the adapter's selection is non-empty, which is the
        // state onBackPressed tests.
        findViewById(R.id.abCheck).setSelected(!isEmpty);
    }

    @Override
    protected void onLiked() {
        // On the timeline tab a successful like refreshes the fullscreen view's action bar with
        // updateAB(false); other tabs fall back to the empty base hook.
        if (getCurrentTab().equals("timeline")) {
            ((FullscreenView)findViewById(R.id.fullscreenView)).updateAB(false);
        } else {
            super.onLiked();
        }
    }

    public void onSendClick(View v) {
        // Send is forwarded to the fullscreen view only on the timeline tab; on other tabs it does
        // nothing.
        if (getCurrentTab().equals("timeline")) {
            ((FullscreenView)findViewById(R.id.fullscreenView)).onSendClick(v);
        }
    }


    @Override
    protected void onTabChanged(String tag, boolean isAnimate) {
        // The timeline tab shows the fullscreen view, hides the fragment tabs and action buttons,
        // and skips super. Other tabs restore the fragment tabs and leave the rest to the
        // superclass.
        if (tag.equals("timeline")) {
            findViewById(R.id.fullscreenView).setVisibility(View.VISIBLE);
            findViewById(R.id.fragmentsTabs).setVisibility(View.GONE);
            findViewById(R.id.btnAddAlbum).setVisibility(View.GONE);
            findViewById(R.id.btnAddUser).setVisibility(View.GONE);
            findViewById(R.id.btnAddPhoto).setVisibility(View.GONE);
            findViewById(R.id.abCheck).setVisibility(View.GONE);
            findViewById(R.id.btnAddAlbum).setVisibility(View.GONE);
        } else {
            findViewById(R.id.fullscreenView).setVisibility(View.GONE);
            findViewById(R.id.fragmentsTabs).setVisibility(View.VISIBLE);
            super.onTabChanged(tag, isAnimate);
        }
    }

    public void onFullscreen(boolean isFullscreen) {
        // Leaving fullscreen slides the top bar in and shows it; entering fullscreen slides it out
        // and hides it. The animation starts before the visibility change.
        if (!isFullscreen) {
            View ab = findViewById(R.id.top);
            ab.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pull_in_from_top));
            ab.setVisibility(View.VISIBLE);
        } else {
            View ab = findViewById(R.id.top);
            ab.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pull_out_to_top));
            ab.setVisibility(View.GONE);
        }
    }

    @Override
    public void syncAndAction(int id) {
        // The detail fragment's type selects which activity's proceed handles the action id. Its
        // album is set as the current item only for the duration of that call and reset to null
        // afterwards. Without a detail fragment nothing happens.
        Fragment detailFragment = getSupportFragmentManager().findFragmentByTag("detail");
        if (detailFragment != null) {
            if (detailFragment instanceof AlbumDetailFragment) {
                AlbumDetailFragment fragment = (AlbumDetailFragment) detailFragment;
                setItem(fragment.getItem());
                AlbumDetailActivity.proceed(this, id, fragment);
                setItem(null);
            } else {
                SyncDetailFragment fragment = (SyncDetailFragment) detailFragment;
                setItem(fragment.getItem());
                SyncAlbumDetailActivity.proceed(this, id, fragment);
                setItem(null);
            }
        }
    }

    public void onSyncClick(View v) {
        // Passes the SYNC action id on to whichever proceed method syncAndAction picks.
        syncAndAction(SYNC);
    }

    @Override
    protected PhotoAlbum getItem() {
        // Reads the album directly from the detail fragment and returns null when none is
        // attached; any detail fragment that is not an AlbumDetailFragment is cast to
        // SyncDetailFragment.
        Fragment detailFragment = getSupportFragmentManager().findFragmentByTag("detail");
        PhotoAlbum item = null;
        if (detailFragment == null) {
        } else if (detailFragment instanceof AlbumDetailFragment) {
            AlbumDetailFragment fragment = (AlbumDetailFragment) detailFragment;
            item = fragment.getItem();
        } else {
            SyncDetailFragment fragment = (SyncDetailFragment) detailFragment;
            item = fragment.getItem();
        }
        return item;
    }
}
