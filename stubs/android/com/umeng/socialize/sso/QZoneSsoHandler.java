// Stand-in for the Umeng social SDK (com.umeng.socialize): only the members DallaLor calls.
// QZone single sign-on: the stand-in's sign-in needs no client app, so it holds nothing.
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler {

    public QZoneSsoHandler(Activity activity) {
    }
}
