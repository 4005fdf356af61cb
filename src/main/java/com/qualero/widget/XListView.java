/*
 * Extends ListView with a pull-down header and a footer that loads on pull-up or tap. Touch moves
 * resize the header content's height or the footer content's bottom margin by a damped distance.
 * On release, passing a threshold calls onRefresh or onLoadMore and sets mRefreshing or mLoading,
 * which block further triggers until the caller ends them with stopRefresh or stopLoadMore. The
 * footer only reacts after setPullLoadEnable(true) and is attached on the first setAdapter.
 */
package com.qualero.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualero.R;

/**
 * 下拉刷新、上拉（或点击底部）加载更多的ListView。
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		public void onRefresh();
		public void onLoadMore();
	}

	/**
	 * Divides the raw finger travel: a 180 px drag opens the header by 100 px.
	 */
	private final static float OFFSET_RATIO = 1.8f; //拉动距离与显示高度之比
	/**
	 * In pixels, compared with the footer content's bottom margin.
	 */
	private final static int PULL_LOAD_MORE_DELTA = 50; //上拉超过这个距离松开即加载更多

	private IXListViewListener mListener;
	/**
	 * -1 means no gesture is being tracked.
	 */
	private float mLastY = -1;

	private View mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	/**
	 * 60 dp, which is also the height the header keeps while refreshing.
	 */
	private int mHeaderHeight; //下拉超过这个高度松开即刷新
	private boolean mRefreshing = false;

	private View mFooterView;
	private View mFooterContent;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;
	private boolean mFooterAdded = false;
	private boolean mEnablePullLoad = false;
	private boolean mLoading = false;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		View header = inflater.inflate(R.layout.item_xlistview_header, null);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		mHeaderArrow = (ImageView) header.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		// The header starts collapsed and is added as a non-selectable row with no data.
		setHeaderHeight(0);
		addHeaderView(header, null, false);

		mFooterView = inflater.inflate(R.layout.item_xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		// Footer content stays hidden until setPullLoadEnable(true).
		mFooterContent.setVisibility(View.GONE);
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// startLoadMore ignores the tap unless pull loading is enabled and no load is
				// running.
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		//底部要在setAdapter之前加上
		if (!mFooterAdded) {
			mFooterAdded = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			// Resets the hint to its normal text and hides the progress bar before showing the
			// content.
			setFooterState(false);
			mFooterContent.setVisibility(View.VISIBLE);
		} else {
			mFooterContent.setVisibility(View.GONE);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	/**
	 * Does nothing unless a refresh is running; otherwise collapses the header and restores the
	 * arrow and the normal hint.
	 */
	public void stopRefresh() {
		if (mRefreshing) {
			mRefreshing = false;
			setHeaderHeight(0);
			setHeaderState(false);
		}
	}

	public void stopLoadMore() {
		if (mLoading) {
			mLoading = false;
			setFooterState(false);
		}
	}

	/**
	 * The guard keeps a second release during a refresh from calling onRefresh again.
	 */
	private void startRefresh() {
		if (mRefreshing) {
			return;
		}
		mRefreshing = true;
		// Pins the header open at full height with the progress bar in place of the arrow.
		setHeaderHeight(mHeaderHeight);
		mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		mHeaderArrow.setVisibility(View.INVISIBLE);
		mHeaderProgress.setVisibility(View.VISIBLE);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || mLoading) {
			return;
		}
		mLoading = true;
		mFooterHint.setVisibility(View.GONE);
		mFooterProgress.setVisibility(View.VISIBLE);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	//ready: 松开刷新；否则：下拉刷新
	private void setHeaderState(boolean ready) {
		mHeaderHint.setText(ready ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
		mHeaderArrow.setVisibility(View.VISIBLE);
		mHeaderProgress.setVisibility(View.INVISIBLE);
	}

	/**
	 * ready selects the release-to-load hint; either way the hint shows and the progress bar
	 * hides.
	 */
	private void setFooterState(boolean ready) {
		mFooterHint.setText(ready ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
		mFooterHint.setVisibility(View.VISIBLE);
		mFooterProgress.setVisibility(View.GONE);
	}

	/**
	 * The header's pull distance is stored as the layout height of its content.
	 */
	private int getHeaderHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		lp.height = height < 0 ? 0 : height;
		mHeaderContent.setLayoutParams(lp);
	}

	private int getFooterMargin() {
		return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterMargin(int margin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
		lp.bottomMargin = margin < 0 ? 0 : margin;
		mFooterContent.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Seeds the position when this view saw no down event for the gesture, so the first move
		// has a zero delta.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header takes the move while the first row is visible and either the header is
			// already open or the finger moves down, which lets an upward move shrink an open
			// header.
			if (getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
				//在顶部下拉
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RATIO));
				if (!mRefreshing) {
					// During a refresh the hint stays on the loading text.
					setHeaderState(getHeaderHeight() > mHeaderHeight);
				}
			} else if (mEnablePullLoad && !mLoading && getLastVisiblePosition() == getCount() - 1
					&& (getFooterMargin() > 0 || deltaY < 0)) {
				//在底部上拉
				setFooterMargin(getFooterMargin() - (int) (deltaY / OFFSET_RATIO));
				// An upward move of 100 px raises the margin by 55, past the 50 px threshold, so
				// the hint switches to ready.
				setFooterState(getFooterMargin() > PULL_LOAD_MORE_DELTA);
			}
			break;
		default:
			// Up, cancel and any other action end the gesture: a release past the header threshold
			// starts a refresh, then the header settles at full height while refreshing or
			// collapses.
			mLastY = -1;
			if (getHeaderHeight() > mHeaderHeight) {
				startRefresh();
			}
			setHeaderHeight(mRefreshing ? mHeaderHeight : 0);
			if (getFooterMargin() > PULL_LOAD_MORE_DELTA) {
				startLoadMore();
			}
			// The margin always springs back to zero on release, whether or not loading started.
			setFooterMargin(0);
			break;
		}
		// The default handling still runs for every event, so the list keeps scrolling and its
		// rows keep getting clicks during a pull.
		return super.onTouchEvent(ev);
	}
}
