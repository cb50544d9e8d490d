/*
 * Full-screen first-use guide dialog that shows one help image chosen by a key; tapping the image
 * dismisses it.
 */
package com.dallalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dallalor.R;

/**
 * 第一次使用时的引导图，点击关闭
 */
public class GuidDialog extends Dialog {
    private ImageView firstImage;

    public GuidDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_guid);
        // Set after setContentView so that the window fills the whole screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        firstImage = (ImageView) findViewById(R.id.first_image);
        firstImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Only three keys are handled: "isFirstPlay", "isFirstAdd" and "isFirstTrack" select the play,
     * add and track-operation help images. Any other key, or null, leaves the image from the
     * layout unchanged.
     */
    public void setFirst(String key) {
        if ("isFirstPlay".equals(key)) {
            firstImage.setImageResource(R.drawable.help_play);
        } else if ("isFirstAdd".equals(key)) {
            firstImage.setImageResource(R.drawable.help_add);
        } else if ("isFirstTrack".equals(key)) {
            firstImage.setImageResource(R.drawable.help_trackop);
        }
    }
}
