/*
 * Callbacks that DefaultDialog makes for its submit and cancel buttons; the implementer decides
 * whether to dismiss the dialog.
 */
package com.dallalor.dialog;

/**
 * DefaultDialog 按钮的回调
 */
public interface DialogListener {

    public void submit();

    public void cancel();
}
