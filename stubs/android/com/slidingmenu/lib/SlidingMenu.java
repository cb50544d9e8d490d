// Stand-in for the SlidingMenu library (com.slidingmenu.lib): only the members DallaLor calls.
// One FrameLayout holding the content and, above it, the left menu and the right (secondary) menu.
// Only one menu is shown at a time; a strip of the content (the behind offset) stays visible beside it.
// A swipe from the screen edge opens a menu (while sliding is enabled); a tap on the strip closes it.
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Opens a menu by switching its black frame from GONE to VISIBLE over the content at once, while
 * the SlidingMenu library slides the content aside with an animation.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT_RIGHT = 2;
    public static final int TOUCHMODE_MARGIN = 0;

    private static final int SHOWING_CONTENT = 0;
    private static final int SHOWING_MENU = 1;
    private static final int SHOWING_SECONDARY = 2;

    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_LEFT_EDGE = 1;
    private static final int TOUCH_RIGHT_EDGE = 2;
    private static final int TOUCH_STRIP = 3;

    private final FrameLayout mContent;
    private final FrameLayout mMenu;
    private final FrameLayout mSecondary;
    private View mSecondaryView;
    private int mShowing = SHOWING_CONTENT;
    private boolean mSlidingEnabled = true;
    private OnOpenedListener mOnOpenedListener;

    private final int mEdge;
    private final int mTouchSlop;
    private float mDownX, mDownY;
    private int mTouch = TOUCH_NONE;

    public interface OnOpenedListener {
        void onOpened();
    }

    public SlidingMenu(Context context) {
        super(context);
        mContent = new FrameLayout(context);
        mMenu = newMenuFrame(context);
        mSecondary = newMenuFrame(context);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mSecondary, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mEdge = (int) (32 * getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private static FrameLayout newMenuFrame(Context context) {
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(Color.BLACK);
        frame.setClickable(true); // 菜单下面的内容不接收点击
        frame.setVisibility(View.GONE);
        return frame;
    }

    /** 内容（activity 的 setContentView） */
    public void setContent(View view) {
        mContent.removeAllViews();
        mContent.addView(view);
    }

    /** 左菜单（activity 的 setBehindContentView） */
    public void setMenu(View view) {
        mMenu.removeAllViews();
        mMenu.addView(view);
    }

    public void setSecondaryMenu(int layoutRes) {
        mSecondary.removeAllViews();
        mSecondaryView = LayoutInflater.from(getContext()).inflate(layoutRes, mSecondary, false);
        mSecondary.addView(mSecondaryView);
    }

    public View getSecondaryMenu() {
        return mSecondaryView;
    }

    public void setBehindOffsetRes(int dimenRes) {
        int offset = getResources().getDimensionPixelSize(dimenRes);
        ((LayoutParams) mMenu.getLayoutParams()).rightMargin = offset;
        ((LayoutParams) mSecondary.getLayoutParams()).leftMargin = offset;
        requestLayout();
    }

    /**
     * The mode is ignored in this stub, so an edge swipe can open either menu, whereas SlidingMenu
     * uses the mode to choose which sides have a menu.
     */
    public void setMode(int mode) {
        // 只用到 LEFT_RIGHT：左右两个菜单都有
    }

    /**
     * Ignored in this stub, where a swipe must start within 32 dp of a screen edge; SlidingMenu
     * uses the touch mode to decide where an opening swipe may start.
     */
    public void setTouchModeAbove(int touchMode) {
        // 只用到 TOUCHMODE_MARGIN：从屏幕边缘滑动打开菜单
    }

    /**
     * The shadow and fade setters do nothing in this stub, while SlidingMenu draws the shadow
     * drawables and fades the menu as it slides.
     */
    public void setShadowWidthRes(int dimenRes) {
    }

    public void setShadowDrawable(int drawableRes) {
    }

    public void setSecondaryShadowDrawable(int drawableRes) {
    }

    public void setFadeDegree(float degree) {
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOnOpenedListener = listener;
    }

    public void showMenu() {
        show(SHOWING_MENU);
    }

    public void showSecondaryMenu() {
        show(SHOWING_SECONDARY);
    }

    public void showContent() {
        show(SHOWING_CONTENT);
    }

    public boolean isMenuShowing() {
        return mShowing == SHOWING_MENU;
    }

    public boolean isSecondaryMenuShowing() {
        return mShowing == SHOWING_SECONDARY;
    }

    private void show(int which) {
        mMenu.setVisibility(which == SHOWING_MENU ? View.VISIBLE : View.GONE);
        mSecondary.setVisibility(which == SHOWING_SECONDARY ? View.VISIBLE : View.GONE);
        mShowing = which;
        if (which != SHOWING_CONTENT && mOnOpenedListener != null) {
            mOnOpenedListener.onOpened();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return track(ev) || mTouch != TOUCH_NONE;
    }

    /** @return true when the gesture is taken from the children */
    private boolean track(MotionEvent ev) {
        float x = ev.getX();
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = x;
            mDownY = ev.getY();
            mTouch = TOUCH_NONE;
            if (mShowing == SHOWING_CONTENT) {
                if (mSlidingEnabled && x < mEdge) {
                    mTouch = TOUCH_LEFT_EDGE;
                } else if (mSlidingEnabled && x > getWidth() - mEdge) {
                    mTouch = TOUCH_RIGHT_EDGE;
                }
            } else {
                View open = mShowing == SHOWING_MENU ? mMenu : mSecondary;
                if (x < open.getLeft() || x > open.getRight()) {
                    mTouch = TOUCH_STRIP;
                }
            }
            return mTouch == TOUCH_STRIP;
        case MotionEvent.ACTION_MOVE:
            float dx = x - mDownX;
            if (Math.abs(dx) > 2 * mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                if (mTouch == TOUCH_LEFT_EDGE && dx > 0) {
                    mTouch = TOUCH_NONE;
                    showMenu();
                    return true;
                }
                if (mTouch == TOUCH_RIGHT_EDGE && dx < 0) {
                    mTouch = TOUCH_NONE;
                    showSecondaryMenu();
                    return true;
                }
            }
            return false;
        case MotionEvent.ACTION_UP:
            if (mTouch == TOUCH_STRIP) {
                closeFromTouch();
            }
            mTouch = TOUCH_NONE;
            return false;
        case MotionEvent.ACTION_CANCEL:
            mTouch = TOUCH_NONE;
            return false;
        }
        return false;
    }

    private void closeFromTouch() {
        // 经由 activity 的 showContent()，子类可以在关闭时做事（如 BaseActivity 收起键盘）
        if (getContext() instanceof com.slidingmenu.lib.app.SlidingFragmentActivity) {
            ((com.slidingmenu.lib.app.SlidingFragmentActivity) getContext()).showContent();
        } else {
            showContent();
        }
    }
}
