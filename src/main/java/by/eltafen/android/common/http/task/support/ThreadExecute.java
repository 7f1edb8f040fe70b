/*
 * Starts the task on an executor that opens a new thread per command, so tasks started this way
 * run in parallel.
 */
package by.eltafen.android.common.http.task.support;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import by.eltafen.android.common.http.HttpClient;

import java.util.concurrent.Executor;

public class ThreadExecute implements IExecute<HttpClient> {

	@SuppressLint("NewApi")
	@Override
	public void execute(AsyncTask asynkTask, HttpClient... c) {
		asynkTask.executeOnExecutor(new Executor() {
			
			@Override
			public void execute(Runnable command) {
				new Thread(command).start();
			}
		}, c);
		
	}

}
