/*
 * Loads a page of cached models from the local database on a background thread and passes them to
 * success on the UI thread. The delegate's loading dialog is shown and dismissed around the work
 * only when showLoading was set. Subclasses may narrow the query, sort it, or change the loaded
 * list in place through convertList before it is delivered. Callers launch it with start, which
 * picks the executor by platform version.
 */
package by.eltafen.android.vk.common.task;

import android.os.AsyncTask;
import android.os.Build;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.cache.model.ICacheModel;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.http.task.support.IExecute;

import java.util.List;

public abstract class CachedListTask<T extends ICacheModel> extends AsyncTask<Object, Void, List<T>> {

	private BaseModel.ICreator creator;
	private ICommonTaskDelegate delegate;
	private Integer offset;
	private Integer count;

	private boolean showLoading;

	public CachedListTask(ICommonTaskDelegate delegate, BaseModel.ICreator creator, boolean showLoading, Integer count, Integer offset) {
		super();
		this.delegate = delegate;
		this.creator = creator;
		this.offset = offset;
		this.count = count;
		this.showLoading = showLoading;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (showLoading) {
			delegate.showLoadingDialog();
		}
	}

	@Override
	protected List<T> doInBackground(Object... params) {
		// The cache query takes offset before count, the reverse of the constructor's argument
		// order.
		List<T> modelList = ModelCacheManager.get(delegate.getContext()).getModelList(creator, getSelection(), null, getSortColumn(), offset, count);
		convertList(modelList);
		return modelList;
	}

	protected String getSelection() {
		return null;
	}

	protected void convertList(List<T> modelList) {
		//do nothing
	}

	public String getSortColumn() {
		return null;
	}

	@Override
	protected void onPostExecute(List<T> result) {
		super.onPostExecute(result);
		if (showLoading) {
			delegate.dismissLoadingDialog();
		}
		success(result);
	}

	public void start() {
		// On Honeycomb and later the executor class is loaded by name. If that class can't be
		// found or created, the stack trace is printed and the task is not executed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				IExecute<Object> iExecute = (IExecute<Object>) Class.forName("by.eltafen.android.vk.support.TaskObjectExecute").newInstance();
				iExecute.execute(this);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			execute();
		}
	}

	public abstract void success(List<T> result);
}
