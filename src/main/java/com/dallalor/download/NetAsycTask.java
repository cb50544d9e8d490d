/*
 * AsyncTask whose background step does nothing and returns null.
 */
package com.dallalor.download;

import android.os.AsyncTask;

public class NetAsycTask extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Void... params) {

        return null;
    }

}
