/*
 * Horizontal pager built on AdapterView. It creates one child per adapter item up front, lays the
 * children side by side at full width, and shows one at a time by scrolling. A drag moves the
 * content; on release, a fling or the nearest half page picks the target page, and a Scroller
 * animates there. mCurrentScreen is the selected page, every change to it goes through switched()
 * to notify the FlowIndicator, and every scroll step is forwarded to the indicator as well.
 */
package com.dallalor.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

/**
 * 横向翻页的AdapterView：每次显示adapter的一页，左右滑动切换
 */
public class ViewFlow extends AdapterView<Adapter> {
    /**
     * Minimum horizontal fling speed, in pixels per second, that moves one page regardless of drag
     * distance.
     */
    private static final int SNAP_VELOCITY = 600;

    private Adapter mAdapter;
    private int mCurrentScreen;
    private FlowIndicator mIndicator;
    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mMaximumVelocity;
    /**
     * X of the last handled move event; each move scrolls by the difference from it.
     */
    private float mLastMotionX;
    private float mDownX;
    private float mDownY;
    /**
     * True during a horizontal drag; while it is set, onLayout does not reset the scroll.
     */
    private boolean mDragging;

    public interface ViewSwitchListener {
        void onSwitched(View view, int position);
    }

    public ViewFlow(Context context) {
        super(context);
        init();
    }

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mScroller = new Scroller(getContext());
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        setAdapter(adapter, 0);
    }

    /**
     * 每一页都在这里建好（adapter在getView里才建各页的列表）
     */
    public void setAdapter(Adapter adapter, int initialPosition) {
        // All pages are created at once with no view recycling, so memory grows with the adapter's
        // count.
        mAdapter = adapter;
        removeAllViewsInLayout();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View child = mAdapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                }
                // addViewInLayout avoids a layout request for each child; a single requestLayout
                // follows the loop.
                addViewInLayout(child, -1, params, true);
            }
        }
        // Called after the children are added so that the clamp uses the new count. If the width
        // is still 0, onLayout later scrolls to the right page.
        setSelection(initialPosition);
        requestLayout();
    }

    public void setFlowIndicator(FlowIndicator indicator) {
        mIndicator = indicator;
        // The indicator must not be null. It receives the current page at once, so its text is
        // correct before any scrolling.
        mIndicator.setViewFlow(this);
        mIndicator.onSwitched(getSelectedView(), mCurrentScreen);
    }

    @Override
    public View getSelectedView() {
        // Child index equals page index because children are added in adapter order.
        return mCurrentScreen < getChildCount() ? getChildAt(mCurrentScreen) : null;
    }

    @Override
    public void setSelection(int position) {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        // Clamped to a valid page: position 7 with 3 pages gives 2, and with no children the
        // result is 0.
        mCurrentScreen = Math.max(0, Math.min(position, getChildCount() - 1));
        // Jumps straight to the page, without animation.
        scrollTo(mCurrentScreen * getWidth(), 0);
        switched();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The view takes all of the offered space, and each child is forced to exactly that size,
        // so every page is one full view width.
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childLeft = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Page i is placed at x = i * width.
            child.layout(childLeft, 0, childLeft + child.getMeasuredWidth(), child.getMeasuredHeight());
            childLeft += child.getMeasuredWidth();
        }
        // Reapplies the page offset after a layout or size change, such as a rotation, but not
        // during an animation or a drag.
        if (mScroller.isFinished() && !mDragging) {
            scrollTo(mCurrentScreen * getWidth(), 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastMotionX = ev.getX();
                // If a snap animation is still running, touching down catches it, and the gesture
                // is intercepted from the start.
                mDragging = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                float dy = Math.abs(ev.getY() - mDownY);
                // Takes over only for moves past the touch slop that are more horizontal than
                // vertical, so children still get vertical scrolling.
                if (dx > mTouchSlop && dx > dy) {
                    mDragging = true;
                    mLastMotionX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no pages, there is nothing to drag.
        if (getChildCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastMotionX = ev.getX();
                mDragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    int deltaX = (int) (mLastMotionX - ev.getX());
                    mLastMotionX = ev.getX();
                    int maxX = (getChildCount() - 1) * getWidth();
                    // Clamped between the first and last page; with 3 pages at width 1000, the
                    // scroll stays between 0 and 2000.
                    int x = Math.max(0, Math.min(getScrollX() + deltaX, maxX));
                    scrollTo(x, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A unit of 1000 gives pixels per second, the same unit as SNAP_VELOCITY.
                mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                int velocityX = (int) mVelocityTracker.getXVelocity();
                int whichScreen = mCurrentScreen;
                // Positive velocity means the finger moved right, which goes to the previous page.
                // A fast enough fling moves exactly one page from the current one; otherwise the
                // nearest page wins, so scroll 1600 at width 1000 gives (1600 + 500) / 1000 = 2.
                if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
                    whichScreen = mCurrentScreen - 1;
                } else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
                    whichScreen = mCurrentScreen + 1;
                } else if (getWidth() > 0) {
                    whichScreen = (getScrollX() + getWidth() / 2) / getWidth();
                }
                snapToScreen(whichScreen);
                // The tracker is released at the end of each gesture, and the next touch obtains a
                // new one.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDragging = false;
                break;
        }
        return true;
    }

    private void snapToScreen(int whichScreen) {
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        // Distance left to the page's left edge. The animation takes 2 ms per pixel, so 400 pixels
        // take 800 ms.
        int delta = whichScreen * getWidth() - getScrollX();
        boolean changed = whichScreen != mCurrentScreen;
        // mCurrentScreen changes when the animation starts, so the indicator switches before the
        // scroll finishes.
        mCurrentScreen = whichScreen;
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
        invalidate();
        if (changed) {
            switched();
        }
    }

    @Override
    public void computeScroll() {
        // On each frame the scroller advances, and postInvalidate asks for another frame until the
        // animation finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    protected void onScrollChanged(int h, int v, int oldh, int oldv) {
        // Every scroll step, whether from a drag, an animation or setSelection, reaches the
        // indicator.
        super.onScrollChanged(h, v, oldh, oldv);
        if (mIndicator != null) {
            mIndicator.onScrolled(h, v, oldh, oldv);
        }
    }

    private void switched() {
        if (mIndicator != null) {
            mIndicator.onSwitched(getSelectedView(), mCurrentScreen);
        }
    }
}
