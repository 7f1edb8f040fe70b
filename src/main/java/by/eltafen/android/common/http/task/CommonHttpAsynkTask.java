/*
 * HTTP flavour of the task base that keeps the request URL and uses the shared HttpClient instance
 * as the background input. Its startLoad picks how to launch the task. On Honeycomb or later, when
 * the application opts in, it uses an executor found by reflection if one is present, and
 * otherwise it uses plain execute.
 */
package by.eltafen.android.common.http.task;

import android.content.Context;
import android.os.Build;

import by.eltafen.android.common.ContextHolder;
import by.eltafen.android.common.XApplication;
import by.eltafen.android.common.http.HttpClient;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.task.support.IExecute;

public abstract class CommonHttpAsynkTask<T> extends CommonAsynkTask<HttpClient, T> {

	private String mUrl;

	public CommonHttpAsynkTask(String url) {
		this(url, false, false, null);
	}

	public CommonHttpAsynkTask(String url, boolean showLoading, boolean checkInternetConnection, ICommonTaskDelegate delegate) {
        super(showLoading, checkInternetConnection, delegate);
        mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}

	@Override
	public HttpClient getInstance() {
		return HttpClient.getInstance();
	}

    @Override
    protected IExecute<HttpClient> getExecutor() {
        IExecute<HttpClient> execute = null;
        // optional executor, loaded reflectively; null if not available
        try {
            // A new executor instance is created on every call, since nothing caches it.
            execute = (IExecute)Class.forName("by.eltafen.android.common.http.task.support.ThreadExecute").newInstance();
        } catch (Exception e) {}
        return execute;
    }

    @Override
    @SuppressWarnings("unchecked")
	public void startLoad() {
		if (!isStarted()) {
			setStarted(true);
            // Needs the context holder to be filled, and the application object to be an
            // XApplication, before any task starts.
            Context ctx = ContextHolder.getInstance().getContext();
            XApplication application = (XApplication)ctx.getApplicationContext();
            // If the optional executor is missing, the fallback execute is not wrapped in the try
            // below, so a failed start on this branch propagates to the caller.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && application.usePullTaskExecutor()) {
				IExecute<HttpClient> executorInterface = getExecutor();
				if (executorInterface != null) {
					executorInterface.execute(this, getInstance());
				} else {
					execute(getInstance());
				}
            } else {
                try {
                    execute(getInstance());
                }catch(Exception e) {
                    // A failed start is reported as the task's error, which also dismisses a
                    // loading dialog shown before the start failed.
                    setOtherError(e);
                    onPostExecute(null);
                }
            }
		}
	}
	
	@Override
	public boolean equals(Object o) {
		// Two tasks are equal when their URLs are equal. The argument must be a non-null
		// CommonHttpAsynkTask, and this task's URL must not be null.
		return mUrl.equals(((CommonHttpAsynkTask<?>) o).getUrl());
	}

}
