/*
 * Shows one photo album in a grid fragment and turns the user's picks into uploads, confirmations
 * or a selection result. onCreate chooses the layout from intent flags and gives the album, column
 * count and selection flags to the fragment, registered under a tag. The base class's share, wall,
 * move and friend handlers end in syncAndAction, which finds that fragment by tag and passes it to
 * proceed. proceed reads the fragment's selected photos, builds one upload entity per photo, then
 * returns them to the caller, queues them in the upload service, or hands them to an external
 * dialog screen.
 */
package by.eltafen.android.vkinlens;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.ui.DialogBuilder;
import by.eltafen.android.common.util.Intents;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;
import by.eltafen.android.vkinlens.fragments.AlbumDetailFragment;
import by.eltafen.android.vkinlens.vk.VkClient;
import by.eltafen.android.vkinlens.vk.VkOAuthHelper;
import by.eltafen.android.vkinlens.vk.bo.PhotoAlbum;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;
import by.eltafen.android.vkinlens.vk.upload.UploadService;

import java.util.ArrayList;
import java.util.List;

public class AlbumDetailActivity extends CommonPhotoActionActivity {
	
	public static final String INTENT_IS_CURRENT_USER = "is_current_user";

	public static final String TAG_FRAGMENT_DETAIL = "detail";
	
	public static final String IS_SELECT_PHOTO_ONLY_INTENT = "IS_SELECT_PHOTO";
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Select-only mode is requested by the caller through IS_SELECT_PHOTO_ONLY_INTENT and
		// swaps in a separate layout.
		if (getIntent() != null && getIntent().getBooleanExtra(IS_SELECT_PHOTO_ONLY_INTENT, false)) {
			setContentView(R.layout.album_detail_select_photo);
		} else {
			setContentView(R.layout.album_detail);
		}
		// The flag defaults to false, so unless the caller marks the album as the current user's,
		// the add-photo and menu buttons are hidden.
		if (!getIntent().getBooleanExtra(INTENT_IS_CURRENT_USER, false)) {
			findViewById(R.id.btnAddPhoto).setVisibility(View.GONE);
			findViewById(R.id.btnMenu).setVisibility(View.GONE);
		}
		initTitle();
		Bundle bundle = new Bundle();
		bundle.putParcelable(INTENT_ITEM, getItem());
		// Six grid columns on large screens, three otherwise.
		bundle.putInt(INTENT_COUNT_COL, isLarge() ? 6 : 3);
		bundle.putBoolean(IS_SELECT_PHOTO_ONLY_INTENT, getIntent().getBooleanExtra(IS_SELECT_PHOTO_ONLY_INTENT, false));
		// Forwarded under a literal key and false when the caller omits it.
		bundle.putBoolean("select_only_one_photo", getIntent().getBooleanExtra("select_only_one_photo", false));
		AlbumDetailFragment fragment = new AlbumDetailFragment();
		// onCheckClick, syncAndAction and onBackPressed's toggle all find this fragment through
		// this tag, so it must stay TAG_FRAGMENT_DETAIL.
		addFragment(R.id.fragmentContainer, TAG_FRAGMENT_DETAIL, fragment, bundle);
	}
	
	/**
	 * The title is parsed as HTML before display; the rename dialog reruns this method so the new
	 * name shows.
	 */
	public void initTitle() {
		TextView abTitle = (TextView) findViewById(R.id.abTitle);
		abTitle.setText(Html.fromHtml(getItem().getTitle()), TextView.BufferType.SPANNABLE);
	}
	
	public void onAddPhotoClick(View view) {
		onCameraClick(view);
	}
	
	@Override
	public void onMenuClick(View view) {
		// Index 0 renames the album, 1 edits view privacy and any other index edits comment
		// privacy; the album is re-read on each click and the activity closes if it is null.
		DialogBuilder.options(this, R.string.menu, R.array.options_menu_album, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final PhotoAlbum item = getItem();
				if (item == null) {
					finish();
					return;
				}
				if (which == 0) {
					createRenameAlbumDialog(item, R.string.create, new Runnable() {
						@Override
						public void run() {
							initTitle();
						}
					});
				} else if (which == 1) {
					// The current view privacy is preselected; the new value is written into the
					// album only in the success callback of editAlbum, which resends the comment
					// privacy unchanged.
					DialogBuilder.singleChooseOption(AlbumDetailActivity.this, R.string.menu_privacy, R.array.option_menu_privacy, item.getPrivacy(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, final int which) {
							try {
								dialog.dismiss();
							} catch (Exception e) {}
							// Only indexes 0 to 3 are sent to the API; anything higher shows an
							// error toast and changes nothing.
							if (which > 3) {
								Toast.makeText(AlbumDetailActivity.this, R.string.error_vk_api, Toast.LENGTH_SHORT).show();
								return;
							}
							VkClient.getInstance().editAlbum(AlbumDetailActivity.this, item, which, item.getCommentPrivacy(), new ISuccess<Integer>() {
								@Override
								public void success(Integer object) {
									item.setPrivacy(which);
								}
							});
						}
					});
				} else {
					// Unlike the view privacy dialog, nothing is preselected here; the chosen
					// index becomes the comment privacy while the view privacy is resent
					// unchanged.
					DialogBuilder.options(AlbumDetailActivity.this, R.string.menu_privacy_comment, R.array.option_menu_privacy, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, final int which) {
							try {
								dialog.dismiss();
							} catch (Exception e) {}
							if (which > 3) {
								Toast.makeText(AlbumDetailActivity.this, R.string.error_vk_api, Toast.LENGTH_SHORT).show();
								return;
							}
							VkClient.getInstance().editAlbum(AlbumDetailActivity.this, item, item.getPrivacy(), which, new ISuccess<Integer>() {
								@Override
								public void success(Integer object) {
									item.setCommentPrivacy(which);
								}
							});
						}
					});
				}
			}
		});
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // The base class call above already handles the album and friend pick results; only the
        // add-picture request is handled here.
        switch(requestCode) { 
        	case REQUEST_ADD_PICTURE:
        		if (resultCode == RESULT_OK) {
        			Uri path = imageReturnedIntent.getData();
        			VkUploadEntity vkUploadPhoto = new VkUploadEntity();
        			// REQUEST_ADD_PICTURE is the camera or picker result. The picked image is queued as
        			// one upload into the current album, with its file name as the caption.
        			vkUploadPhoto.setUrlGetUploadServer(String.format("https://api.vkontakte.ru/method/photos.getUploadServer?aid=%s", getItem().getAid().toString()));
        			// The caption is the picked URI's last path segment, passed through
        			// StringUtil.encode before it joins the query.
        			vkUploadPhoto.setUrlSave("https://api.vkontakte.ru/method/photos.save?caption=" + StringUtil.encode(path.getLastPathSegment()));
            		vkUploadPhoto.setUri(path);
            		vkUploadPhoto.setSaveType("photo");
            		List<VkUploadEntity> attachs = new ArrayList<VkUploadEntity>();
            		attachs.add(vkUploadPhoto);
            		// The put action with a models list is the same request proceed sends, here
            		// carrying a single entity.
            		Intent intentService = new Intent(AlbumDetailActivity.this, UploadService.class);
            		intentService.setAction("by.eltafen.android.vk.ACTION_UPLOAD_PUT");
            		intentService.putParcelableArrayListExtra("models", (ArrayList<? extends Parcelable>) attachs);
            		startService(intentService);
        		}
        	break;
        }
    }
	
	/**
	 * The view's selected state is the check-mode flag; it is flipped, mirrored into the fragment,
	 * and a hint toast appears only when the mode turns on.
	 */
	public void onCheckClick(View view) {
		view.setSelected(!view.isSelected());
		AlbumDetailFragment detailFragment = (AlbumDetailFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_DETAIL);
		if (detailFragment != null) {
			detailFragment.setCheckMode(view.isSelected());
			if (view.isSelected()) {
				Toast.makeText(AlbumDetailActivity.this, R.string.select_photo, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first leaves check mode by toggling it off through onCheckClick, and closes the
		// activity only when check mode is already off.
		View checkView = findViewById(R.id.abCheck);
		if (checkView.isSelected()) {
			onCheckClick(checkView);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void syncAndAction(final int action) {
		final AlbumDetailFragment albumDetailFragment = (AlbumDetailFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_DETAIL);
		// If the detail fragment is not attached, the action is dropped silently.
		if (albumDetailFragment != null) {
			proceed(AlbumDetailActivity.this, action, albumDetailFragment);
		}
    }
	
	/**
	 * Static and driven only by the given activity's state: its current album, target album, wall
	 * comment and target dialog. DELETE and a multi-photo PROFILE end in a dialog; every other
	 * action builds uploads from the fragment's selected list.
	 */
	public static void proceed(final CommonPhotoActionActivity activity, int action, final AlbumDetailFragment albumDetailFragment) {
		Context context = activity.getContext();
		final List<PhotoItem> listPhotos = albumDetailFragment.getSelectedList();
		if (action == DELETE) {
			// Photos are deleted only after confirmation, one onDeleteItem per selected photo, and
			// then the fragment's selection is cleared.
			DialogBuilder.confirm(context, context.getString(R.string.title_photo_delete), context.getString(R.string.description_photo_delete), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
					} catch (Exception e) {}
					for (PhotoItem photoItem : listPhotos) {
						albumDetailFragment.onDeleteItem(photoItem);
					}
					albumDetailFragment.clearSelectedList();
				}
			});
			return;
		} else if (action == PROFILE && listPhotos.size() > 1) {
			DialogBuilder.simple(context, context.getString(R.string.select_one), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			return;
		}
		List<VkUploadEntity> attachs = new ArrayList<VkUploadEntity>();
		// Each selected photo is unselected and becomes one entity; PROFILE, WALL and FRIEND get
		// their own upload-server and save endpoints, while SYNC, MOVE_TO_ALBUM and
		// PHOTOS_SELECTED use the album upload with an aid.
		for (PhotoItem photoItem: listPhotos) {
    		photoItem.setSelected(false);
    		VkUploadEntity vkUploadPhoto = new VkUploadEntity();
    		if (action == PROFILE) {
    			vkUploadPhoto.setUrlGetUploadServer("https://api.vkontakte.ru/method/photos.getProfileUploadServer");	
    		} else if (action == WALL) {		
    			vkUploadPhoto.setUrlGetUploadServer("https://api.vkontakte.ru/method/photos.getWallUploadServer");	
    		} else if (action == FRIEND) {
    			vkUploadPhoto.setUrlGetUploadServer("https://api.vkontakte.ru/method/photos.getMessagesUploadServer");
    		} else {
    			Long aid = activity.getItem().getAid();
    			// SYNC always uploads into the current album, even when a target
    			// album is set. Other actions use the target album's aid if one was picked.
    			if (activity.getTargetAlbum() != null && action != SYNC) {
    				aid = activity.getTargetAlbum().getAid();
    			}
    			vkUploadPhoto.setUrlGetUploadServer(String.format("https://api.vkontakte.ru/method/photos.getUploadServer?aid=%s", aid));
    		}
    		// The photo's getSrcXXBig URL is the upload source, and its last path segment becomes
    		// the caption for album saves.
    		Uri uri = Uri.parse(photoItem.getSrcXXBig());
    		if (action == PROFILE) {
    			vkUploadPhoto.setUrlSave("https://api.vkontakte.ru/method/photos.saveProfilePhoto");	
    		} else if (action == WALL) {
    			vkUploadPhoto.setUrlSave("https://api.vkontakte.ru/method/photos.saveWallPhoto");
    		} else if (action == FRIEND) {
    			vkUploadPhoto.setUrlSave("https://api.vkontakte.ru/method/photos.saveMessagesPhoto");
    		} else {
    			vkUploadPhoto.setUrlSave("https://api.vkontakte.ru/method/photos.save?caption=" + StringUtil.encode(uri.getLastPathSegment()));
    		}
    		vkUploadPhoto.setUri(uri);
    		vkUploadPhoto.setSaveType("photo");
    		// The target album id is recorded whenever one is set, SYNC included, even though SYNC
    		// ignored it for the upload server above.
    		if (activity.getTargetAlbum() != null) {
    			vkUploadPhoto.setTargetAlbum(activity.getTargetAlbum().getAid());
    		}

    		// An existing photo id is attached only when the photo has a pid, the action is not
    		// PROFILE, and it goes to a friend or belongs to the signed-in user; owner 42 with pid
    		// 7 gives photo42_7.
    		if (photoItem.getPid() != null && action != PROFILE) {
    			Long ownerId = photoItem.getOwnerId();
    			if (action == FRIEND || ownerId.equals(VkOAuthHelper.getUid())) {
    				vkUploadPhoto.setPhotoId("photo" + ownerId + '_' + photoItem.getPid());
					vkUploadPhoto.setPhotoItem(photoItem.getJSONObject());
    			}
    		}
    		// The wall flag is true only for WALL, but the wall comment is passed along for every
    		// action.
    		vkUploadPhoto.setToWall(action == WALL, activity.getWallComment());
    		attachs.add(vkUploadPhoto);
    	}
		
    	// In select-only mode the entities go back to the caller under SELECT_PHOTO and the
    	// activity closes; selection and target fields are left as they are.
    	if (action == PHOTOS_SELECTED) {
    		Intent intent = new Intent();
			intent.putParcelableArrayListExtra("SELECT_PHOTO", (ArrayList<? extends Parcelable>) attachs);
			activity.setResult(RESULT_OK, intent);
			activity.finish();
			return;
		}
		
    	// Every action but FRIEND is queued in the upload service, after which the selection and
    	// all three target fields are reset for the next action.
    	if (action != FRIEND) {
    		Intent intent = new Intent(activity, UploadService.class);
    		intent.setAction("by.eltafen.android.vk.ACTION_UPLOAD_PUT");
    		intent.putParcelableArrayListExtra("models", (ArrayList<? extends Parcelable>) attachs);
    		activity.startService(intent);
    		albumDetailFragment.clearSelectedList();
    		activity.setTargetDialog(null);
    		activity.setTargetAlbum(null);
    		activity.setWallComment(null);
    	} else {
    		// Friend sends open an external app's dialog screen with the chosen dialog and the
    		// entities; selection and target dialog are cleared only if that launch succeeds,
    		// otherwise the app's store page opens.
    		try {
				Intent intent = new Intent("by.eltafen.android.vktalk.DIALOG_DETAIL");
				intent.putExtra("DIALOG", activity.getTargetDialog());
				intent.putParcelableArrayListExtra("models", (ArrayList<? extends Parcelable>) attachs);
				activity.startActivity(intent);
				albumDetailFragment.clearSelectedList();
	    		activity.setTargetDialog(null);
			} catch (ActivityNotFoundException e) {
				Intents.openBrowser(activity, "market://details?id=by.eltafen.android.vktalk");
			}
    	}
		
    }

}
