/*
 * Loads a list of cached models from ModelCacheManager on a background thread and passes it to
 * success on the main thread. The constructor sets the delegate, the creator, the paging window
 * and whether the delegate's loading dialog wraps the work. Subclasses supply the row filter
 * through getSelection, the order through getSortColumn, post-processing through convertList and
 * the result handler through success. onPreExecute shows the dialog; doInBackground queries and
 * converts; onPostExecute dismisses the dialog and then calls success. start picks how the task is
 * executed based on the platform version.
 */
package by.eltafen.android.common.fragments;

import android.os.AsyncTask;
import android.os.Build;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.cache.model.ICacheModel;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.http.task.support.IExecute;

import java.util.List;

public abstract class CachedListTask<T extends ICacheModel> extends AsyncTask<Object, Void, List<T>> {

    private ICommonTaskDelegate delegate;

    private BaseModel.ICreator creator;

    private Integer offset;
    private Integer count;
    private boolean showLoading;

    public CachedListTask(ICommonTaskDelegate delegate, BaseModel.ICreator creator, boolean showLoading, Integer count, Integer offset) {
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
        // The raw list from the manager is cast to List<T>, and a null count or offset is passed
        // on as given. convertList may change the list in place before it is returned.
        List<T> modelList = (List<T>) (List) ModelCacheManager.get(delegate.getContext()).getModelList(creator, getSelection(), null, getSortColumn(), offset, count);
        convertList(modelList);
        return modelList;
    }

    protected String getSelection() {
        return null;
    }

    /**
     * if you need do something with your list.
     *
     * @param modelList list from db
     */
    protected void convertList(List<T> modelList) {

    }

    public String getSortColumn() {
        return "getDate desc";
    }

    @Override
    protected void onPostExecute(List<T> result) {
        super.onPostExecute(result);
        if (showLoading) {
            delegate.dismissLoadingDialog();
        }
        // success is called even for a null or empty result, and always after the dialog has been
        // dismissed.
        success(result);
    }

    public void start() {
        // From Honeycomb on, execution goes through a class loaded by name that implements
        // IExecute. If loading or instantiating that class fails, the stack trace is printed and
        // the task never runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                IExecute<Object> iExecute = (IExecute<Object>) Class.forName("by.eltafen.android.common.http.task.support.TaskObjectExecute").newInstance();
                iExecute.execute(this);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // Older versions call AsyncTask.execute with no parameters.
            execute();
        }
    }


    public abstract void success(List<T> result);
}
