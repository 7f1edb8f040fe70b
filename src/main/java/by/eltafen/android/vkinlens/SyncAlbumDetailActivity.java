/*
 * Shows one album's detail fragment and turns the photos selected in it into upload jobs. proceed
 * builds one VkUploadEntity per selected photo that has a local path, choosing the upload-server
 * and save URLs by action. It then hands the list to UploadService or, for FRIEND, passes it with
 * the target dialog to an external messaging activity. The bound UploadService reports its error
 * state to the fragment on connect and on resume, and back leaves check mode before it closes the
 * screen.
 */
package by.eltafen.android.vkinlens;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import by.eltafen.android.common.ui.DialogBuilder;
import by.eltafen.android.common.util.Intents;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.common.upload.ServiceBinder;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;
import by.eltafen.android.vkinlens.fragments.SyncDetailFragment;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;
import by.eltafen.android.vkinlens.vk.upload.UploadService;

import java.util.ArrayList;
import java.util.List;

public class SyncAlbumDetailActivity extends CommonPhotoActionActivity {


	/**
	 * Tag of the detail fragment; MainActivity.onCheckClick also looks it up.
	 */
	public static final String TAG_FRAGMENT_DETAIL = "detail";

	private UploadService mService;

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The error state is pushed to the fragment on connect because the check in onResume
			// is skipped while mService is still null.
			mService = (UploadService) ((ServiceBinder) service).getService();
			SyncDetailFragment fragment = (SyncDetailFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_DETAIL);
			if (fragment != null) {
				fragment.checkForAttachError(mService.isError());
			}
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_detail);
		TextView abTitle = (TextView) findViewById(R.id.abTitle);
		// The album title is parsed as HTML, so markup and entities in it are rendered rather than
		// shown as raw text.
		abTitle.setText(Html.fromHtml(getItem().getTitle()), TextView.BufferType.SPANNABLE);
		Bundle bundle = new Bundle();
		bundle.putParcelable("ITEM", getItem());
		addFragment(R.id.fragmentContainer, TAG_FRAGMENT_DETAIL, new SyncDetailFragment(), bundle);

		// When opened from the upload error notification, that notification is removed.
		// The id must match the one used to post it.
		boolean isError = getIntent().getBooleanExtra("is_error", false);
		if (isError) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(UploadService.NOTIFICATION_ID);
		}
		// The service stays bound for the life of the activity and is released in onDestroy.
		bindService(new Intent(this, UploadService.class), mConnection, BIND_AUTO_CREATE);
	}


	public void onSyncClick(View view) {
		syncAndAction(SYNC);
	}

	public void onCheckClick(View view) {
		view.setSelected(!view.isSelected());
		SyncDetailFragment syncDetailFragment = (SyncDetailFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_DETAIL);
		if (syncDetailFragment != null) {
			syncDetailFragment.setCheckMode(view.isSelected());
			if (view.isSelected()) {
				// Any exception while showing the hint toast is ignored, so the check toggle still
				// takes effect.
				try {
					Toast.makeText(this, R.string.select_photo, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {

				}
			}
		}
	}

	@Override
	public void syncAndAction(int action) {

		SyncDetailFragment syncDetailFragment = (SyncDetailFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_DETAIL);
		if (syncDetailFragment != null) {
			// Does nothing until the detail fragment exists.
			SyncAlbumDetailActivity.proceed(this, action, syncDetailFragment);
		}

	}

	// action codes: WALL - upload and post to wall, PROFILE - set as profile photo, FRIEND - attach to a message
	public static void proceed(final CommonPhotoActionActivity activity, int action, SyncDetailFragment syncDetailFragment) {
		List<PhotoItem> listPhotos = syncDetailFragment.getSelectedList();
		// A profile photo takes one photo, so with more than one selected a dialog asks for a
		// single photo and nothing is uploaded. With zero selected, processing continues with an
		// empty list.
		if (action == PROFILE
				&& listPhotos.size() > 1) {
			DialogBuilder.simple(activity,
					activity.getString(R.string.select_one), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		} else {
			List<VkUploadEntity> attachs = new ArrayList<VkUploadEntity>();
			for (PhotoItem photoItem : listPhotos) {
				// Each processed photo has its selection flag cleared, including photos skipped
				// for lacking a local path.
				photoItem.setSelected(false);
				String localPath = photoItem.getLocalPath();
				VkUploadEntity vkUploadPhoto;
				// Photos without a local path are skipped, so the job list can be shorter than the
				// selection.
				if (!StringUtil.isEmpty(localPath)) {
					vkUploadPhoto = new VkUploadEntity();
					if (action == PROFILE) {
						vkUploadPhoto.setUrlGetUploadServer("https://api.vkontakte.ru/method/photos.getProfileUploadServer");
					} else if (action == FRIEND) {
						vkUploadPhoto.setUrlGetUploadServer("https://api.vkontakte.ru/method/photos.getMessagesUploadServer");	
					} else {
						// Any other action uploads into the current album, whose aid fills the
						// upload-server query.
						vkUploadPhoto.setUrlGetUploadServer(String.format("https://api.vkontakte.ru/method/photos.getUploadServer?aid=%s", activity.getItem().getAid().toString()));	
					}
					Uri uri = Uri.parse(localPath);
					if (action == PROFILE) {
						vkUploadPhoto.setUrlSave("https://api.vkontakte.ru/method/photos.saveProfilePhoto");
					} else if (action == FRIEND) {
						vkUploadPhoto.setUrlSave("https://api.vkontakte.ru/method/photos.saveMessagesPhoto");	
					} else {
						// The caption is the last path segment of the local path, passed through
						// StringUtil.encode.
						vkUploadPhoto.setUrlSave("https://api.vkontakte.ru/method/photos.save?caption=" + StringUtil.encode(uri.getLastPathSegment()));	
					}
					vkUploadPhoto.setUri(photoItem.getLocalUri());
					vkUploadPhoto.setSaveType("photo");
					if (activity.getTargetAlbum() != null) {
						vkUploadPhoto.setTargetAlbum(activity.getTargetAlbum().getAid());	
					}
					// Photos with a non-null pid carry an id built as photo<ownerId>_<pid> (owner
					// 5 and pid 7 give photo5_7) along with their JSON; profile uploads never
					// carry them.
					if (photoItem.getPid()!=null && action != PROFILE) {
						vkUploadPhoto.setPhotoId("photo" + photoItem.getOwnerId() + "_" + photoItem.getPid());
						vkUploadPhoto.setPhotoItem(photoItem.getJSONObject());
					}
					// Wall posting is flagged only for WALL and carries the activity's wall
					// comment.
					vkUploadPhoto.setToWall(action == WALL,activity.getWallComment());
					attachs.add(vkUploadPhoto);
				}
			}

			// For every action except FRIEND, the jobs are queued on UploadService and the
			// selection, target dialog, album and wall comment are reset, so the next action
			// starts from nothing.
			if (action != FRIEND) {
				Intent intent = new Intent(activity, UploadService.class);
				intent.setAction("by.eltafen.android.vk.ACTION_UPLOAD_PUT");
				intent.putParcelableArrayListExtra("models", (ArrayList<? extends Parcelable>) attachs);
				activity.startService(intent);
				syncDetailFragment.clearSelectedList();
				activity.setTargetDialog(null);
				activity.setTargetAlbum(null);
				activity.setWallComment(null);
			} else {
				Intent intent;
				// If no activity handles the dialog action, the store page opens and the selection
				// and target dialog are kept.
				try {
					intent = new Intent("by.eltafen.android.vktalk.DIALOG_DETAIL");
					intent.putExtra("DIALOG", activity.getTargetDialog());
					intent.putParcelableArrayListExtra("models", (ArrayList<? extends Parcelable>) attachs);
					activity.startActivity(intent);
					syncDetailFragment.clearSelectedList();
					activity.setTargetDialog(null);
				} catch (ActivityNotFoundException e) {
					Intents.openBrowser(activity, "market://details?id=by.eltafen.android.vktalk");
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mConnection);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mService != null) {
			SyncDetailFragment fragment = (SyncDetailFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_DETAIL);
			if (fragment != null) {
				fragment.checkForAttachError(mService.isError());
			}
		}
	}

	@Override
	public void onBackPressed() {
		View checkView = findViewById(R.id.abCheck);
		// Back first leaves check mode through onCheckClick; the activity closes only when check
		// mode is off.
		if (checkView.isSelected()) {
			onCheckClick(checkView);	
		} else {
			super.onBackPressed();
		}
	}



}
