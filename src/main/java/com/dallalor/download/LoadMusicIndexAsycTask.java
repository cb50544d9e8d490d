/*
 * Runs a supplied job's doInBackground on the AsyncTask worker thread, then calls its onExecute on
 * the main thread only when that job returned true. A false result ends the task silently.
 */
package com.dallalor.download;

import android.os.AsyncTask;

/**
 * 在后台执行任务，成功后回调onExecute。
 * 
 */
public class LoadMusicIndexAsycTask extends AsyncTask<Void, Void, Boolean> {
    private DoBackAndExecute mDoBackAndExecute;

    public LoadMusicIndexAsycTask(DoBackAndExecute doBackAndExecute) {
        this.mDoBackAndExecute = doBackAndExecute;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The boolean is passed through as is, which keeps the result non-null for onPostExecute's
        // unboxing.
        if (mDoBackAndExecute.doInBackground()) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            mDoBackAndExecute.onExecute();
        }
    }

    public interface DoBackAndExecute {
        boolean doInBackground();

        void onExecute();
    }
}
