/*
 * Runs an HTTP client AsyncTask on a static pool of five threads shared by all instances, so at
 * most five tasks started here run at once.
 */
package by.eltafen.android.vk.support;

import android.os.AsyncTask;

import by.eltafen.android.common.http.HttpClient;
import by.eltafen.android.common.http.task.support.IExecute;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskExecute implements IExecute<HttpClient> {

    private static Executor executor = Executors.newFixedThreadPool(5);

    @Override
    public void execute(AsyncTask asynkTask, HttpClient... params) {
        asynkTask.executeOnExecutor(executor, params);
    }
}
