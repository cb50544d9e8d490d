/*
 * Reusable prompt dialog with a message, a submit button, an optional cancel button and an
 * optional "don't show again" checkbox. Setters return the dialog so that configuration can be
 * chained before show(). Clicks go only to the DialogListener; the dialog never dismisses itself,
 * so the listener must call dismiss, and without a listener both buttons do nothing.
 */
package com.dallalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dallalor.R;

/**
 * 通用的提示dialog：一段内容，确认和取消按钮，可选"不再提示"
 * 按钮只调用listener，由listener自己dismiss
 */
public class DefaultDialog extends Dialog implements View.OnClickListener {
    private TextView contentText;
    private Button submitBtn;
    private Button cancelBtn;
    private View centerLine;
    private CheckBox checkBox;
    private View tagText;
    private DialogListener dialogListener;

    /**
     * The dialog registers itself on both buttons here, so onClick receives every press.
     */
    public DefaultDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_default);
        contentText = (TextView) findViewById(R.id.dialog_text);
        submitBtn = (Button) findViewById(R.id.submit_btn);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        centerLine = findViewById(R.id.center_line);
        checkBox = (CheckBox) findViewById(R.id.check_box);
        tagText = findViewById(R.id.tag_text);
        submitBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
    }

    public DefaultDialog setContent(String msg) {
        contentText.setText(msg);
        return this;
    }

    public DefaultDialog setSubmit(String label) {
        submitBtn.setText(label);
        return this;
    }

    public DefaultDialog setCancel(String label) {
        cancelBtn.setText(label);
        return this;
    }

    /**
     * The center line is shown or hidden together with the cancel button.
     */
    public DefaultDialog setShowCancel(boolean show) {
        cancelBtn.setVisibility(show ? View.VISIBLE : View.GONE);
        centerLine.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * The checkbox and its tag text are always shown or hidden together.
     */
    public DefaultDialog setShowCheckBox(boolean show) {
        checkBox.setVisibility(show ? View.VISIBLE : View.GONE);
        tagText.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public DefaultDialog setDialogListener(DialogListener listener) {
        this.dialogListener = listener;
        return this;
    }

    /**
     * Returns the checkbox state whatever its visibility, so a hidden checkbox still reports the
     * state it last had.
     */
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    public void onClick(View v) {
        // Presses made before a listener is set are dropped.
        if (dialogListener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.submit_btn:
                dialogListener.submit();
                break;
            case R.id.cancel_btn:
                dialogListener.cancel();
                break;
        }
    }
}
