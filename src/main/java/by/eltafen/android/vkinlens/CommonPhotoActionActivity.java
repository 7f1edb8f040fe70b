/*
 * Base for activities that act on the photos of one album: it holds the album from the launching
 * intent plus a target album, wall comment and target dialog, and routes each button to
 * syncAndAction with an action code. Wall first asks for a comment, move opens an album picker and
 * friend opens an external user picker; onActivityResult fills the matching field before calling
 * syncAndAction. Subclasses supply syncAndAction and the check-mode view that selecteionChanged
 * updates.
 */
package by.eltafen.android.vkinlens;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.ui.DialogBuilder;
import by.eltafen.android.common.util.Intents;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vkinlens.adapter.CommonSelectionAdapter;
import by.eltafen.android.vkinlens.vk.VkOAuthHelper;
import by.eltafen.android.vkinlens.vk.bo.PhotoAlbum;

public abstract class CommonPhotoActionActivity extends XActivity implements CommonSelectionAdapter.OnSelectionChangedListener {
	
	public static final String INTENT_ITEM = "ITEM";
	
	public static final String INTENT_COUNT_COL = "COUNT_COL";

	/**
	 * Action codes passed to syncAndAction.
	 */
	public static final int SYNC = 0;

	public static final int MOVE_TO_ALBUM = 1;

	public static final int WALL = 2;

	public static final int PROFILE = 3;

	public static final int FRIEND = 4;
	
	public static final int DELETE = 5;
	
	public static final int PHOTOS_SELECTED = 6;
	
	/**
	 * The album being shown, taken from the INTENT_ITEM extra or replaced through setItem.
	 */
	private PhotoAlbum item;
	
	/**
	 * Set from the album picker result; proceed uses its aid as the upload destination for
	 * non-SYNC album uploads.
	 */
	private PhotoAlbum targetAlbum;
	
	private String wallComment;
	
	private Dialog targetDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A default layout; a subclass that calls setContentView after super replaces it.
		setContentView(R.layout.sync_detail);
		item = getIntent().getParcelableExtra(INTENT_ITEM);
	}
	
	protected void setItem(PhotoAlbum item) {
		this.item = item;
	}
	
	public void onShareClick(View view) {
		// Owners and other users get different option arrays, but in both index 0 shares to the
		// wall, 1 to a friend, and other indexes do nothing.
		final Long ownerId = Long.valueOf(getItem().getOwnerId());
		if (ownerId.equals(VkOAuthHelper.getUid())) {
			DialogBuilder.options(this, null, R.array.array_share_owner, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						onWallClick(null);
					} else if (which == 1) {
						onFriendClick(null);
					}
				}

			});
		} else {
			DialogBuilder.options(this, null, R.array.array_share, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						onWallClick(null);
					} else if (which == 1) {
						onFriendClick(null);
					}
				}

			});
		}
	}
	
	protected PhotoAlbum getItem() {
		return item;
	}
	
	public void onWallClick(View view) {
		createWallComment(new ISuccess<String>() {
			@Override
			public void success(String value) {
				// An empty comment keeps whatever wallComment already holds instead of clearing
				// it; the wall action runs either way.
				if (!StringUtil.isEmpty(value)) {
					wallComment = value;
				}
				syncAndAction(WALL);
			}
		});
	}
	
	public void onProfileClick(View view) {
		syncAndAction(PROFILE);
	}
	
	public void onDeleteClick(View view) {
		syncAndAction(DELETE);
	}

	public void onPhotosSelected(View view) {
		syncAndAction(PHOTOS_SELECTED);
	}
	
	public void onMoveToAlbumClick(View view) {
		Intent intent = new Intent(this, SelectAlbumActivity.class);
		intent.putExtra("filter_item", getItem());
		startActivityForResult(intent, REQUEST_ALBUM); 
	}
	
	public void onFriendClick(View view) {
		try {
			Intent intent = new Intent("by.eltafen.android.vktalk.PICK_USER_DIALOG");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			startActivityForResult(intent, REQUEST_USER_DIALOG);
		} catch (ActivityNotFoundException e) {
			Intents.openBrowser(this, "market://details?id=by.eltafen.android.vktalk");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// REQUEST_ALBUM is album choice (move), REQUEST_USER_DIALOG is picking a friend. The codes
		// must match the startActivityForResult calls above.
		if (requestCode == REQUEST_ALBUM) {
			if (resultCode == RESULT_OK) {
				targetAlbum = data.getParcelableExtra("item");
				syncAndAction(MOVE_TO_ALBUM);
			}
		} else if (requestCode == REQUEST_USER_DIALOG) {
			if (resultCode == RESULT_OK) {
				UserItem userItem = data.getParcelableExtra("USER");
				// A picked user becomes a new dialog keyed by that user's uid; otherwise a whole
				// dialog is read from pick_dialog, which is null when that extra is absent.
				if (userItem != null) {
					targetDialog = new Dialog();
					targetDialog.setUser(userItem);
					targetDialog.setUid(userItem.getUid());
				} else {
					targetDialog = data.getParcelableExtra("pick_dialog");
				}
				syncAndAction(CommonPhotoActionActivity.FRIEND);
			}
		}
	}

	public Dialog getTargetDialog() {
		return targetDialog;
	}

	public void setTargetDialog(Dialog targetDialog) {
		this.targetDialog = targetDialog;
	}
	
	public String getWallComment() {
		return wallComment;
	}
	
	public void setWallComment(String comment) {
		this.wallComment = comment;
	}
	
	public abstract void syncAndAction(int action);

	public PhotoAlbum getTargetAlbum() {
		return targetAlbum;
	}
	
	public void setTargetAlbum(PhotoAlbum targetAlbum) {
		this.targetAlbum = targetAlbum;
	}
	
	@Override
	public void selecteionChanged(boolean isEmpty) {
		findViewById(R.id.abCheck).setSelected(!isEmpty);
	}
}
