/*
 * Shows the sync photos of the PhotoAlbum passed under the "ITEM" argument, with upload progress
 * and a selectable list. load fetches the photos and registers a receiver for
 * "VkUploadTask.UPDATE" broadcasts. A broadcast with percent -2 reloads the list; any other
 * broadcast sets the percent on the photo whose local URI matches. The list field is shared state:
 * the first applyUI keeps the delivered list, and later calls refill it in place so the adapter
 * and the receiver see the same data.
 */
package by.eltafen.android.vkinlens.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.animation.AnimationUtils;

import by.eltafen.android.common.util.Log;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.XLoadArrayListFragment;
import by.eltafen.android.vkinlens.adapter.CommonSelectionAdapter;
import by.eltafen.android.vkinlens.adapter.SyncPhotoAdapter;
import by.eltafen.android.vkinlens.vk.VkClient;
import by.eltafen.android.vkinlens.vk.bo.PhotoAlbum;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;

import java.util.List;

public class SyncDetailFragment extends XLoadArrayListFragment<PhotoItem>{

	@Override
	public int getFragmentLayout() {
		return R.layout.fragment_sync;
	}

	private SyncPhotoAdapter syncPhotoAdapter;
	
	private List<PhotoItem> list;

	@Override
	public void load() {
		refresh();
		// Registered on the application context and unregistered in onDestroy.
		getContext().getApplicationContext().registerReceiver(broadcastReceiver, new IntentFilter("VkUploadTask.UPDATE"));
	}

	private void refresh() {
		// The third argument is true only until the first list has arrived.
		VkClient.getInstance().getSyncPhotosForAlbum(getItem(), this, list == null, this);
	}
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// -1 is the fallback when the extra is missing, and such broadcasts are ignored below.
			int percent = intent.getIntExtra("percent", -1);
			// -2 means the whole list has to be reloaded
			if (percent == -2) {
				refresh();
				return;
			}
			Uri uri = intent.getParcelableExtra("uri");
			Log.d("sync_fragment", percent + " " + uri);
			// Progress arriving before the first list is dropped.
			if (list == null) {
				return;
			}
			if (uri == null || percent == -1) {
				return;
			}
			// Each top-level photo is checked first, then its group. A top-level match ends the
			// whole search, but a match inside a group only ends the inner loop.
			for (PhotoItem photoItem : list) {
				if (uri.equals(photoItem.getLocalUri())) {
					photoItem.setPercent(percent);
					break;
				}
				List<PhotoItem> groupPhoto = photoItem.getList();
				if (groupPhoto != null) {
					for (PhotoItem item : groupPhoto) {
						if (uri.equals(item.getLocalUri())) {
							item.setPercent(percent);
							break;
						}
					}
				}
			}
			// Redraws even when no photo matched.
			syncPhotoAdapter.notifyDataSetChanged();
		}
	};
	
	@Override
	public void applyUI(List<PhotoItem> list) {
		// Later results are copied into the existing list so that existing references stay valid;
		// the adapter is only notified.
		if (this.list != null) {
			this.list.clear();
			this.list.addAll(list);
			if (syncPhotoAdapter != null) {
				syncPhotoAdapter.notifyDataSetChanged();
				return;
			}
		} else {
			// The first result is kept by reference, and it is the list the adapter is built with
			// below.
			this.list = list;
		}
		 
		syncPhotoAdapter = new SyncPhotoAdapter(getContext(), getItem(), list, getView().getWidth(), isLarge());
		syncPhotoAdapter.setOnSelectionChangedListener(new CommonSelectionAdapter.OnSelectionChangedListener() {
			
			@Override
			public void selecteionChanged(boolean isEmpty) {
				final View bottomPanel = getView().findViewById(R.id.bottomPanel);
				int visibleFlag = isEmpty ? View.GONE : View.VISIBLE;
				// The panel is animated only when its visibility actually changes.
				if (visibleFlag != bottomPanel.getVisibility()) {
		            bottomPanel.startAnimation(AnimationUtils.loadAnimation(getContext(), !isEmpty ? R.anim.pull_in_from_bottom : R.anim.pull_out_to_bottom));
				}
	            bottomPanel.setVisibility(visibleFlag);
	            // The selection state is also forwarded to the host activity when it implements
	            // the listener.
	            if (getActivity() instanceof CommonSelectionAdapter.OnSelectionChangedListener) {
					((CommonSelectionAdapter.OnSelectionChangedListener)getActivity()).selecteionChanged(isEmpty);
				}
			}
		});
		getListView().setAdapter(syncPhotoAdapter);
	}
	
	
	public PhotoAlbum getItem() {
		return getArguments().getParcelable("ITEM");
	}

	public List<PhotoItem> getSelectedList() {
		// Needs the adapter, so it is only usable after the first applyUI.
		return syncPhotoAdapter.getSelectedPhoto();
	}
	
	public void clearSelectedList() {
		syncPhotoAdapter.clearSelectedPhoto();
	}

	/**
	 * Shows the banner while an upload has failed; does nothing once the view is gone.
	 */
	public void checkForAttachError(boolean isAttached) {
		View view = getView();
		if (view != null) {
			view.findViewById(R.id.attachError).setVisibility(isAttached ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws if the receiver is not registered, and that is swallowed
			// here.
			getContext().getApplicationContext().unregisterReceiver(broadcastReceiver);
		} catch (Exception e) {
			//do nothing
		}
	}

	public void setCheckMode(boolean checkMode) {
		// Calls before the first load are ignored.
		if (syncPhotoAdapter != null) {
			syncPhotoAdapter.setCheckMode(checkMode);
		}
	}

	
}
