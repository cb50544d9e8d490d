package com.dallalor.download;

import android.os.AsyncTask;

/**
 * 在后台执行任务，成功后回调onExecute。
 * 
 */
public class LoadMusicIndexAsycTask extends AsyncTask<Void, Void, Boolean> {
    private DoBackAndExecute mDobaAndExecute;

    public LoadMusicIndexAsycTask(DoBackAndExecute doBackAndExecute) {
        this.mDobaAndExecute = doBackAndExecute;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (mDobaAndExecute.doInBackground()) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            mDobaAndExecute.onExecute();
        }
    }

    public interface DoBackAndExecute {
        boolean doInBackground();

        void onExecute();
    }
}
