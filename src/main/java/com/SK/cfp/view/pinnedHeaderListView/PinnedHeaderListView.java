/*
 * Draws a separate header view over the top of the list, placed and faded by the adapter's state
 * for the first visible row. setPinnedHeader stores the view. onMeasure sizes it with the list's
 * own specs, and onLayout places it at the top and then calls updatePinnedHeader for the first
 * visible position. updatePinnedHeader asks the adapter for the state, lets it configure the
 * header with an alpha, moves the header and sets headerVisible. dispatchDraw then paints the
 * header after the rows. The adapter is kept only when it implements PinnedHeaderAdapter;
 * otherwise updates return at once.
 */
package com.SK.cfp.view.pinnedHeaderListView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the header of the section on top pinned above its rows. The adapter tells
 * for each first visible row whether the header is gone (0), visible (1) or being pushed up by the
 * next section (2).
 */
public class PinnedHeaderListView extends ListView {

	public interface PinnedHeaderAdapter {
		int PINNED_HEADER_GONE = 0;
		int PINNED_HEADER_VISIBLE = 1;
		int PINNED_HEADER_PUSHED_UP = 2;

		int getHeaderState(int position);

		void configureHeader(View header, int position, int alpha);
	}

	private static final int MAX_ALPHA = 255;

	private PinnedHeaderAdapter adapter;
	private View headerView;
	private boolean headerVisible;
	private int headerViewWidth;
	private int headerViewHeight;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeader(View view) {
		headerView = view;
		if (headerView != null) {
			// A pinned header turns the fading edge off; passing null keeps whatever length was
			// set before.
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Any other adapter type leaves this field null, which makes updatePinnedHeader return
		// without touching the header.
		this.adapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			// The header is measured against the list's specs, so its width and height are known
			// before onLayout places it.
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
			headerViewWidth = headerView.getMeasuredWidth();
			headerViewHeight = headerView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (headerView != null) {
			headerView.layout(0, 0, headerViewWidth, headerViewHeight);
			// Each layout pass ends by syncing the header with the row now at the top.
			updatePinnedHeader(getFirstVisiblePosition());
		}
	}

	public void updatePinnedHeader(int position) {
		if (headerView == null || adapter == null) {
			return;
		}
		switch (adapter.getHeaderState(position)) {
		case PinnedHeaderAdapter.PINNED_HEADER_GONE:
			headerVisible = false;
			break;
		case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
			adapter.configureHeader(headerView, position, MAX_ALPHA);
			// The header is laid out again only when a push-up left it off the top, which avoids a
			// layout call on every update.
			if (headerView.getTop() != 0) {
				headerView.layout(0, 0, headerViewWidth, headerViewHeight);
			}
			headerVisible = true;
			break;
		case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP:
			View firstView = getChildAt(0);
			// With no child rows there is nothing to push against, so the header's visibility
			// stays as it was.
			if (firstView == null) {
				break;
			}
			// The last row of a section pushes the header up as its bottom passes the header's.
			int bottom = firstView.getBottom();
			int y = 0;
			int alpha = MAX_ALPHA;
			// While the first row's bottom is above the header's bottom, the header shifts up by
			// the difference and fades in proportion. For example, with a height of 40 and a
			// bottom of 30: y = -10 and alpha = 255 * 30 / 40 = 191 after integer division. At a
			// bottom of 0, the header sits fully above the list with alpha 0.
			if (bottom < headerViewHeight) {
				y = bottom - headerViewHeight;
				alpha = MAX_ALPHA * (headerViewHeight + y) / headerViewHeight;
			}
			adapter.configureHeader(headerView, position, alpha);
			if (headerView.getTop() != y) {
				headerView.layout(0, y, headerViewWidth, headerViewHeight + y);
			}
			headerVisible = true;
			break;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible) {
			// The header is drawn after the rows so it covers them, and drawChild uses its
			// laid-out top, which carries the push-up offset.
			drawChild(canvas, headerView, getDrawingTime());
		}
	}
}
