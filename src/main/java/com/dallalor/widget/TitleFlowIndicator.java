/*
 * TextView that shows the title of the current ViewFlow page, taken from a TitleProvider. ViewFlow
 * calls setViewFlow when the indicator is attached, then onSwitched when the page changes and
 * onScrolled on each scroll step, and both update the text.
 */
package com.dallalor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * 显示ViewFlow当前页标题的指示器
 */
public class TitleFlowIndicator extends TextView implements FlowIndicator {
    private TitleProvider titleProvider;
    private ViewFlow viewFlow;

    public TitleFlowIndicator(Context context) {
        super(context);
    }

    public TitleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitleProvider(TitleProvider provider) {
        this.titleProvider = provider;
    }

    @Override
    public void setViewFlow(ViewFlow view) {
        this.viewFlow = view;
    }

    @Override
    public void onScrolled(int h, int v, int oldh, int oldv) {
        // 滑动过半时显示即将切换到的那一页
        if (viewFlow != null && viewFlow.getWidth() > 0) {
            // Rounds the scroll position to the nearest page: with width 1080 and scroll 600, (600
            // + 540) / 1080 = 1, so page 1's title shows once more than half of that page is
            // visible.
            showTitle((h + viewFlow.getWidth() / 2) / viewFlow.getWidth());
        }
    }

    @Override
    public void onSwitched(View view, int position) {
        showTitle(position);
    }

    private void showTitle(int position) {
        // Without a provider, the text is left unchanged.
        if (titleProvider != null) {
            setText(titleProvider.getTitle(position));
        }
    }
}
