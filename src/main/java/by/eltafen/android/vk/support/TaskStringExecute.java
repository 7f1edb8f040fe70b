/*
 * Runs a string-parameter AsyncTask by starting a new thread for each runnable it submits, with no
 * pool and no limit on concurrent tasks.
 */
package by.eltafen.android.vk.support;

import android.os.AsyncTask;

import by.eltafen.android.common.http.task.support.IExecute;

import java.util.concurrent.Executor;

public class TaskStringExecute implements IExecute<String> {

    @Override
    public void execute(AsyncTask asynkTask, String... params) {
        asynkTask.executeOnExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                new Thread(command).start();
            }
        }, params);
    }
}
