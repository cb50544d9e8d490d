// Stand-in for Maxwin's XListView (me.maxwin.view.XListView): only the members DallaLor calls.
// A ListView with a header (pull down at the top, then release, to refresh) and a footer
// (scroll to the end, or tap it, to load more), both built in code.
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Grows the header by raising its top padding as the finger pulls down and drops it back at once
 * on release, while Maxwin's XListView animates the header back with a scroller.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private IXListViewListener mListener;

    private LinearLayout mHeader;
    private TextView mHeaderHint;
    private TextView mHeaderTime;
    private boolean mEnablePullRefresh = true;
    private boolean mPullRefreshing;
    private float mLastY = -1;
    private float mPulled;
    private final int mRefreshDelta;

    private TextView mFooterHint;
    private boolean mEnablePullLoad;
    private boolean mPullLoading;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRefreshDelta = (int) (60 * getResources().getDisplayMetrics().density);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);

        mHeader = new LinearLayout(context);
        mHeader.setOrientation(LinearLayout.VERTICAL);
        mHeader.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        mHeaderHint = new TextView(context);
        mHeaderHint.setPadding(0, padding, 0, 0);
        mHeaderTime = new TextView(context);
        mHeaderTime.setPadding(0, 0, 0, padding);
        mHeader.addView(mHeaderHint);
        mHeader.addView(mHeaderTime);
        showHeader(null);
        addHeaderView(mHeader, null, false);

        LinearLayout footer = new LinearLayout(context);
        footer.setGravity(Gravity.CENTER_HORIZONTAL);
        mFooterHint = new TextView(context);
        mFooterHint.setPadding(padding, padding, padding, padding);
        mFooterHint.setText("查看更多");
        mFooterHint.setVisibility(View.GONE);
        mFooterHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        footer.addView(mFooterHint);
        addFooterView(footer, null, false);

        setOnScrollListener(this);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        if (!enable) {
            mPullRefreshing = false;
            showHeader(null);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        mPullLoading = false;
        mFooterHint.setText("查看更多");
        mFooterHint.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void stopRefresh() {
        if (mPullRefreshing) {
            mPullRefreshing = false;
            showHeader(null);
        }
    }

    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            mFooterHint.setText("查看更多");
        }
    }

    public void setRefreshTime(String time) {
        mHeaderTime.setText("最近更新: " + time);
    }

    /** hint == null 时收起 header */
    private void showHeader(String hint) {
        int visibility = hint == null ? View.GONE : View.VISIBLE;
        mHeaderHint.setText(hint);
        mHeaderHint.setVisibility(visibility);
        mHeaderTime.setVisibility(mHeaderTime.getText().length() > 0 ? visibility : View.GONE);
        if (hint == null) {
            mHeader.setPadding(0, 0, 0, 0);
        }
    }

    private void startLoadMore() {
        if (!mEnablePullLoad || mPullLoading) {
            return;
        }
        mPullLoading = true;
        mFooterHint.setText("正在加载...");
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mLastY = ev.getRawY();
            mPulled = 0;
            break;
        case MotionEvent.ACTION_MOVE:
            float dy = ev.getRawY() - mLastY;
            mLastY = ev.getRawY();
            if (mEnablePullRefresh && !mPullRefreshing && isAtTop() && (mPulled > 0 || dy > 0)) {
                mPulled = Math.max(0, mPulled + dy);
                if (mPulled > 0) {
                    showHeader(mPulled > mRefreshDelta ? "松开刷新数据" : "下拉刷新");
                    mHeader.setPadding(0, (int) (mPulled / 2), 0, 0);
                } else {
                    showHeader(null);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mPulled > 0 && !mPullRefreshing) {
                if (mEnablePullRefresh && mPulled > mRefreshDelta && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    mPullRefreshing = true;
                    mHeader.setPadding(0, 0, 0, 0);
                    showHeader("正在加载...");
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                } else {
                    showHeader(null);
                }
            }
            mPulled = 0;
            break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 用户滚动停下时，若已到底部（footer 可见）则加载更多
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            // Loading more when scrolling stops at the last row happens only in this stub;
            // Maxwin's XListView starts it when the footer is pulled up past a set distance or
            // tapped.
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
