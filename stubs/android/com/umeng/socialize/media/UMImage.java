// Stand-in for the Umeng social SDK (com.umeng.socialize): only the members DallaLor calls.
// The picture attached to a QZone share (the stand-in's share sends nothing, so it is not kept).
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public UMImage(Context context, int drawableRes) {
    }
}
