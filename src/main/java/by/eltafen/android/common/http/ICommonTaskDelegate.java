/*
 * Callbacks through which a task creator reaches its host: it supplies a context, shows and
 * dismisses a loading dialog, reports missing connection, content parse errors or other failures
 * for a given task creator, runs a task, and posts a Runnable to the UI thread.
 */
package by.eltafen.android.common.http;

import android.content.Context;

import by.eltafen.android.common.http.exception.ParseContentException;
import by.eltafen.android.common.http.task.AbstractTaskCreator;

public interface ICommonTaskDelegate {
	
	public Context getContext();
	
	public void dismissLoadingDialog();
	
	public void showLoadingDialog();
	
	public void onNoConnection(AbstractTaskCreator pTaskCreator);
	
	public void onParseContentException(AbstractTaskCreator pTaskCreator,
			ParseContentException pE);

	public void onOtherError(AbstractTaskCreator pTaskCreator,
			Throwable pOtherError);

	public void executeTask(AbstractTaskCreator pTaskCreator);

	public void runOnUiThread(Runnable runnable);
}
