/*
 * Loads wall photos for the UserItem in the "ITEM" argument, or for a null user when there are no
 * arguments. It shows them in a pull-to-refresh list. A pull reloads the wall and replaces the
 * adapter's contents in place. A row tap opens ImagesViewerActivity with the user, the current
 * photo list and the photo index. The adapter is created only by a non-empty first result, so
 * notifyAdapter does nothing before that.
 */
package by.eltafen.android.vkinlens.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vkinlens.ImagesViewerActivity;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.XLoadArrayListFragment;
import by.eltafen.android.vkinlens.adapter.NewsPhotoAdapter;
import by.eltafen.android.vkinlens.vk.VkClient;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class ProfilePhotosFragment extends XLoadArrayListFragment<PhotoItem>{

	@Override
    public int getFragmentLayout() {
        return R.layout.fragment_wall;
    }
	
	private NewsPhotoAdapter newsPhotoAdapter;

	/**
	 * Set true when a pull starts and false once the refreshed photos are applied.
	 */
	private boolean isRefreshing = false;

	@Override
	public void load() {
		UserItem userItem = null;
		Bundle arguments = getArguments();
		if (arguments != null) {
			userItem = arguments.getParcelable("ITEM");
		}
		VkClient.getInstance().executeWall(this, userItem, true, false, this);
	}
	
	@Override
	public void applyUI(final List<PhotoItem> response) {
		// The list is made visible even for an empty result, but then no listeners or adapter are
		// set up, so newsPhotoAdapter stays null.
		getView().findViewById(R.id.listView).setVisibility(View.VISIBLE);
		if (response == null || response.isEmpty()) {
			return;
		}
		 final PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.listView);
        ListView listView = pullToRefreshListView.getRefreshableView();
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshBase refreshView) {
				isRefreshing = true;
				UserItem userItem = null;
				Bundle arguments = getArguments();
				if (arguments != null) {
					userItem = arguments.getParcelable("ITEM");
				}
				VkClient.getInstance().executeWall(ProfilePhotosFragment.this, userItem, false, true,
						new ISuccess<List<PhotoItem>>() {

							@Override
							public void success(List<PhotoItem> currentResponse) {
                                // A null result sends the same request again with this same
                                // callback, so the refresh indicator stays until a non-null list
                                // arrives.
                                if (currentResponse == null) {
                                    UserItem userItem = null;
           	  					    Bundle arguments = getArguments();
           							if (arguments != null) {
           							    userItem = arguments.getParcelable("ITEM");
      	  					        }
           							VkClient.getInstance().executeWall(ProfilePhotosFragment.this, userItem, false, true,  this);
                                } else {
           	  					    // The adapter's own list is refilled, so the adapter and the
           	  					    // list passed to the viewer stay the same object.
           	  					    newsPhotoAdapter.getList().clear();
           	  					    newsPhotoAdapter.getList().addAll(currentResponse);
           	  					    newsPhotoAdapter.notifyDataSetChanged();
           	  					    isRefreshing = false;
           	  					    pullToRefreshListView.onRefreshComplete();
                                }
							}
						});
			}
		});
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), ImagesViewerActivity.class);
				// the pull-to-refresh header occupies the first row
				intent.putExtra("index", position - 1);
				
				UserItem userItem = null;
				Bundle arguments = getArguments();
				if (arguments != null) {
					userItem = arguments.getParcelable("ITEM");
				}
				
				intent.putExtra("user", userItem);
				intent.putParcelableArrayListExtra("photos", (ArrayList<PhotoItem>) newsPhotoAdapter.getList());
				startActivity(intent);
			}
		});
        // On large screens each item gets half the view's width.
        newsPhotoAdapter = new NewsPhotoAdapter(getContext(), isLarge() ? getView().getWidth()/2 : getView().getWidth(), response);
        listView.setAdapter(newsPhotoAdapter);
	}
	
	public void notifyAdapter() {
		if (newsPhotoAdapter != null) {
			newsPhotoAdapter.notifyDataSetChanged();
		}
	}

}
