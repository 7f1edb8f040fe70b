/*
 * Filters an adapter's list by text. performFiltering runs off the UI thread and either queries
 * the model cache with the lowercased constraint or hands back a snapshot of the unfiltered list.
 * publishResults then replaces the adapter's contents with that result. Subclasses supply the
 * model creator and may supply a selection and a sort.
 */
package by.eltafen.android.vk.common.adapter;

import android.widget.Filter;

import by.eltafen.android.common.adapter.AbstractAdapter;
import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.json.BaseModel;

import java.util.ArrayList;
import java.util.List;

public abstract class NameAdapterFilter extends Filter {

	private AbstractAdapter adapter;
	private ArrayList filtered;
	private List origin;

	public NameAdapterFilter(AbstractAdapter adapter) {
		super();
		this.adapter = adapter;
	}

	public List cloneList(List list) {
		List clone = new ArrayList(list.size());
		for (Object item : list) {
			clone.add(item);
		}
		return clone;
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraintS) {
		String constraint = constraintS.toString().toLowerCase();
		FilterResults results = new FilterResults();
		synchronized (this) {
			// The first filtering after a reset snapshots the adapter's current list, which is the
			// full list to restore once the text is cleared.
			if (origin == null) {
				origin = cloneList(adapter.getList());
			}
		}
		List filt = null;
		if (constraint != null && constraint.toString().length() > 0) {
			filt = ModelCacheManager.get(adapter.getContext()).getModelList(getModelCreator(), getSelection(), constraint.toString(), getSortMethod(), null, null);
			results.count = filt == null ? 0 : filt.size();
			results.values = filt;
		} else {
			synchronized (this) {
				results.values = origin;
				results.count = origin.size();
				// Clearing the snapshot means the next non-empty search takes a fresh snapshot of
				// whatever the adapter then shows.
				origin = null;
			}
		}
		return results;
	}

	protected String getSelection() {
		return null;
	}

	protected abstract BaseModel.ICreator getModelCreator();

	public String getSortMethod() {
		return null;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		// A null result leaves the adapter empty after the clear.
		filtered = (ArrayList) results.values;
		adapter.notifyDataSetChanged();
		adapter.clear();
		if (filtered != null) {
			adapter.getList().addAll(filtered);
		}
		adapter.notifyDataSetInvalidated();
	}

}
