/*
 * Contract for an indicator tracking a ViewFlow's view switches and scrolling.
 */
package com.dallalor.widget;

public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

    public void setViewFlow(ViewFlow view);

    public void onScrolled(int h, int v, int oldh, int oldv);
}
