/*
 * Runs work off the main thread through AsyncTask, then in onPostExecute on the main thread passes
 * the result and the task itself to a ResultCallback, so one callback can tell its tasks apart.
 */
package com.ali.money.shield.holefix.wifidirect;

import android.content.Context;
import android.os.AsyncTask;

/**
 * 后台任务，完成后把结果交给回调
 *
 */
public abstract class CallbackAsyncTask<T> extends AsyncTask<Void, Integer, T> {

	public interface ResultCallback<T> {
		void onResult(CallbackAsyncTask<T> task, T result);
	}

	private Context appContext;
	private ResultCallback<T> callback;

	public CallbackAsyncTask(Context context, ResultCallback<T> callback) {
		this.appContext = context.getApplicationContext();
		this.callback = callback;
	}

	public void executeTask() {
		execute();
	}

	public ResultCallback<T> getCallback() {
		return callback;
	}

	public Context getAppContext() {
		return appContext;
	}

	@Override
	protected void onPostExecute(T result) {
		// A null callback drops the result.
		if (callback != null) {
			callback.onResult(this, result);
		}
	}
}
