/*
 * Dialog with a comment input box and a submit view, and no click handling of its own. Callers get
 * the submit view and the text field from the getters, wire up their own submission, and can store
 * a CommitCallBack here to retrieve later.
 */
package com.dallalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.dallalor.R;

/**
 * 写评论的dialog，提交由调用者处理
 */
public class CommentDialog extends Dialog {
    private View submitCommit;
    private EditText content;
    private CommitCallBack commitCallBack;

    public interface CommitCallBack {
        public void callBackSuccess();

        public void callBackFailed(String message);
    }

    /**
     * Views are looked up right after setContentView, so the getters work as soon as the dialog is
     * constructed.
     */
    public CommentDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.popup_comment);
        submitCommit = findViewById(R.id.submit_commit);
        content = (EditText) findViewById(R.id.commit_edit);
    }

    public void setCommitCallBack(CommitCallBack commitCallBack) {
        this.commitCallBack = commitCallBack;
    }

    public CommitCallBack getCommitCallBack() {
        return commitCallBack;
    }

    public View getSubmitCommit() {
        return submitCommit;
    }

    public EditText getContent() {
        return content;
    }
}
