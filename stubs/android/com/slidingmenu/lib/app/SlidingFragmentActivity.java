// Stand-in for the SlidingMenu library (com.slidingmenu.lib.app): only the members DallaLor calls.
// The window holds one SlidingMenu view: the content (setContentView), the left menu (setBehindContentView)
// and the right menu (getSlidingMenu().setSecondaryMenu), so findViewById reaches all three.
// BACK closes an open menu first.
package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu mSlidingMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
        super.setContentView(mSlidingMenu);
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
    }

    @Override
    public void setContentView(View view) {
        mSlidingMenu.setContent(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        view.setLayoutParams(params);
        mSlidingMenu.setContent(view);
    }

    public void setBehindContentView(int layoutResID) {
        mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    public void showContent() {
        mSlidingMenu.showContent();
    }

    public void showMenu() {
        mSlidingMenu.showMenu();
    }

    public void showSecondaryMenu() {
        mSlidingMenu.showSecondaryMenu();
    }

    private boolean isAnyMenuShowing() {
        return mSlidingMenu != null && (mSlidingMenu.isMenuShowing() || mSlidingMenu.isSecondaryMenuShowing());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 在 activity 的 onKeyDown 之前：有菜单打开时 BACK 只关菜单
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isAnyMenuShowing()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                showContent();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        if (isAnyMenuShowing()) {
            showContent();
        } else {
            super.onBackPressed();
        }
    }
}
