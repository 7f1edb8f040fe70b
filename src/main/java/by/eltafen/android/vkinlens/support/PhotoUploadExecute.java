/*
 * Starts an AsyncTask with the given HTTP clients as parameters, using an executor that creates a
 * fresh unpooled thread for each submitted runnable instead of the default queue.
 */
package by.eltafen.android.vkinlens.support;

import android.os.AsyncTask;

import by.eltafen.android.common.http.HttpClient;
import by.eltafen.android.common.http.task.support.IExecute;

import java.util.concurrent.Executor;

public class PhotoUploadExecute  implements IExecute<HttpClient>{

    @Override
    public void execute(AsyncTask asynkTask, HttpClient... c) {
        // each task runs on its own new thread
        asynkTask.executeOnExecutor(new Executor() {

            @Override
            public void execute(final Runnable command) {
                new Thread(command).start();
            }
        }, c);
    }
}
