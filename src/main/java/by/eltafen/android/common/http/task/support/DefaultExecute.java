/*
 * Starts the task on AsyncTask.SERIAL_EXECUTOR, so tasks started this way run one at a time,
 * taking the clients as arguments.
 */
package by.eltafen.android.common.http.task.support;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import by.eltafen.android.common.http.HttpClient;

public class DefaultExecute implements IExecute<HttpClient> {

	@Override
	@SuppressLint("NewApi")
	public void execute(AsyncTask asynkTask, HttpClient... c) {
		asynkTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, c);
		
	}

}
