/*
 * Shows popular photos in a grid. The first load requests 30 items from offset 0, and applyUI
 * builds an adapter sized to the fragment's width. Tapping a cell opens ImagesViewerActivity with
 * the whole list and the tapped index.
 */
package by.eltafen.android.vkinlens.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import by.eltafen.android.vkinlens.ImagesViewerActivity;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.XLoadArrayFragment;
import by.eltafen.android.vkinlens.adapter.PopularPhotoAdapter;
import by.eltafen.android.vkinlens.vk.VkClient;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;

import java.util.ArrayList;
import java.util.List;

public class PopularFragment extends XLoadArrayFragment<PhotoItem>{

	private GridView gridView;

	@Override
	public int getFragmentLayout() {
		return R.layout.fragment_popular;
	}

	private PopularPhotoAdapter popularPhotoAdapter;

	@Override
	public void load() {
		// gridView doubles as a loaded flag, so the request is sent once and later calls only show
		// the grid again.
		if (gridView == null) {
			gridView = (GridView) getView().findViewById(android.R.id.list);
			VkClient.getInstance().executePopular(this, true, 30, 0, this);
		}
		gridView.setVisibility(View.VISIBLE);
	}
	
	public void onOrientationChanged() {
		if (popularPhotoAdapter != null && getView() != null) {
			// Lets the adapter recompute cell sizes from the new width; nothing happens before the
			// first result or after the view is gone.
			popularPhotoAdapter.setWidth(getView().getWidth(), isLarge());
		}
	}

	@Override
	public void applyUI(final List<PhotoItem> list) {
		if (gridView == null) {
			// Looked up again in case applyUI runs while the field is still unset.
			gridView = (GridView) getView().findViewById(android.R.id.list);
		}
		popularPhotoAdapter = new PopularPhotoAdapter(isLarge(), getContext(), getView().getWidth(), list);
		gridView.setAdapter(popularPhotoAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(), ImagesViewerActivity.class);
				intent.putExtra("index", position);
				// The cast assumes the delivered list is an ArrayList.
				intent.putParcelableArrayListExtra("photos", (ArrayList<PhotoItem>) list);
				startActivity(intent);
			}
		});
		
	}

}
