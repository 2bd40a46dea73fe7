/*
 * Extends ListView with a header whose height follows a downward drag and a footer that triggers
 * loading. onTouchEvent turns moves at the top of the list into header height, decides on release
 * whether to refresh, and also detects an upward drag at the end of the list. The refreshing and
 * loading flags block a second call until the listener calls stopRefresh or stopLoadMore.
 * setHeaderHeight is the one place that resizes the header and chooses its arrow, spinner and
 * hint.
 */
package com.welrinor.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.welrinor.util.R;

/**
 * A list with a pull-to-refresh header at position 0 and a load-more footer. Pulling the header
 * down past its height and letting go calls onRefresh; tapping the footer, or pulling up at the
 * end of the list, calls onLoadMore. The listener ends either with stopRefresh/stopLoadMore.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * May be null; the header and footer still change during refresh and load, but no callback
	 * fires.
	 */
	private IXListViewListener listener;
	private final View headerContent, headerArrow, headerProgress, footerContent, footerHint, footerProgress;
	private final TextView headerHint, headerTime;
	/**
	 * The header's full height as set in its layout: pulling beyond it arms a refresh, and a
	 * running refresh holds the header at exactly this height.
	 */
	private final int headerHeight;
	/**
	 * lastY is -1 between gestures, so the first event of a gesture sets both lastY and downY, and
	 * the drag is measured from that point.
	 */
	private float lastY = -1, downY;
	/**
	 * pullLoad stays false until setPullLoadEnable(true), and while it is false neither a tap nor
	 * a pull loads more.
	 */
	private boolean refreshing, loading, pullLoad;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, null);
		headerContent = header.findViewById(R.id.xlistview_header_content);
		headerArrow = header.findViewById(R.id.xlistview_header_arrow);
		headerProgress = header.findViewById(R.id.xlistview_header_progressbar);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		// This must be read before setHeaderHeight(0) overwrites the same layout parameter.
		headerHeight = headerContent.getLayoutParams().height;
		setHeaderHeight(0);
		// Added as not selectable; the header is position 0, so getFirstVisiblePosition() == 0
		// means the header row is on screen.
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, null);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		footerHint = footer.findViewById(R.id.xlistview_footer_hint_textview);
		footerProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		footerContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		setPullLoadEnable(false);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoad = enable;
		footerContent.setVisibility(enable ? VISIBLE : GONE);
	}

	public void stopRefresh() {
		// Acts only while a refresh runs; otherwise the header may be mid-drag and is left alone.
		if (refreshing) {
			refreshing = false;
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		// Clears loading even when no load was started, so the next tap or pull can load again.
		loading = false;
		footerHint.setVisibility(VISIBLE);
		footerProgress.setVisibility(INVISIBLE);
	}

	public void setRefreshTime(String time) {
		headerTime.setText(getContext().getString(R.string.xlistview_header_last_time) + time);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (lastY == -1) {
			lastY = downY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Each move adds dy/1.8, truncated, to the header: a 90-pixel drag down in one move
			// grows it by 50 pixels.
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			int visible = headerContent.getLayoutParams().height;
			// The header is resized only at the top of the list and only while no refresh runs,
			// either when it is already showing (so an upward move shrinks it) or on a downward
			// move.
			if (!refreshing && getFirstVisiblePosition() == 0 && (visible > 0 || dy > 0)) {
				setHeaderHeight(visible + (int) (dy / 1.8f));
				// Keeps the header row pinned to the top while its height changes.
				setSelection(0);
				if (lastY - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
					// A pull, not a tap: the list lets go of the row under the finger, which then opens nothing.
					super.onTouchEvent(MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
				}
				// Consuming the move here keeps the list from scrolling along with the header.
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			// A release past full height starts a refresh, and refreshing is set before
			// setHeaderHeight so that the spinner and the loading hint appear.
			if (!refreshing && headerContent.getLayoutParams().height > headerHeight) {
				refreshing = true;
				setHeaderHeight(headerHeight);
				if (listener != null) {
					listener.onRefresh();
				}
			} else if (!refreshing) {
				// A release short of full height simply closes the header again.
				setHeaderHeight(0);
			}
			// With a 60-pixel header, a finger that ends more than 60 pixels above where it went
			// down, with the last row (the footer) visible, asks for more; startLoadMore still
			// requires pullLoad.
			if (downY - ev.getRawY() > headerHeight && getLastVisiblePosition() == getCount() - 1) {
				startLoadMore();
			}
			break;
		}
		// Everything not consumed above goes to ListView, so normal scrolling and row clicks still
		// work.
		return super.onTouchEvent(ev);
	}

	/** Shows that much of the header and the hint that fits it. */
	private void setHeaderHeight(int height) {
		// A negative height from an upward drag is clamped to 0.
		headerContent.getLayoutParams().height = Math.max(height, 0);
		headerContent.requestLayout();
		headerArrow.setVisibility(refreshing ? INVISIBLE : VISIBLE);
		headerProgress.setVisibility(refreshing ? VISIBLE : INVISIBLE);
		// The hint is chosen in order: loading while refreshing, ready once pulled past full
		// height, and normal otherwise.
		headerHint.setText(refreshing ? R.string.xlistview_header_hint_loading
				: height > headerHeight ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal);
	}

	private void startLoadMore() {
		// Blocks repeated loads until stopLoadMore, and swaps the footer hint for the progress
		// bar.
		if (pullLoad && !loading) {
			loading = true;
			footerHint.setVisibility(INVISIBLE);
			footerProgress.setVisibility(VISIBLE);
			if (listener != null) {
				listener.onLoadMore();
			}
		}
	}
}
