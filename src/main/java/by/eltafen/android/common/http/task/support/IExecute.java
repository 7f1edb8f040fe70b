/*
 * Strategy for starting an AsyncTask with arguments of type C.
 */
package by.eltafen.android.common.http.task.support;

import android.os.AsyncTask;

public interface IExecute<C> {
	
	public void execute(AsyncTask asynkTask, C... c);

}
