package com.SK.cfp.view.refreshloadListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.Scroller;

import com.SK.cfp.main.AppConfig;

/**
 * List whose rows can be swiped sideways. When the slide-out ends, the row is reset and its flat
 * position goes to RemoveListener.
 */
public class SwipeDeleteListView extends ListView {
	private Scroller scroller;
	private int pressedPosition;
	private int downX;
	private int downY;
	private int touchSlop;
	private boolean swipeInProgress;
	private VelocityTracker velocityTracker;
	private RemoveListener removeListener;
	private ScrollListener scrollListener;
	private View pressedView;
	private Direction swipeDirection;
	private AppConfig config;
	private int menuWidth;

	public enum Direction {
		RIGHT, LEFT
	}

	private void recycleVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	private void trackVelocity(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
	}

	/**
	 * A slow swipe completes past a third of the screen width. For example, at width 1080 a
	 * scrollX of 360 or more slides out left.
	 */
	private void settleSwipe() {
		menuWidth = config.getScreenWidth();
		
		if (pressedView.getScrollX() >= menuWidth / 3) {
			showLeftMenu();
		} else if (pressedView.getScrollX() <= -menuWidth / 3) {
			showRightMenu();
		} else {
			pressedView.scrollTo(0, 0);
		}
	}
	
	/**
	 * Positive scrollX moves the row content left, and the target is scrollX = menuWidth. Duration
	 * in ms equals distance in px; for example, width 1080 and scrollX 600 give 480 px over 480
	 * ms.
	 */
	private void showLeftMenu() {
		swipeDirection = Direction.LEFT;
		
		int distanceX = menuWidth - pressedView.getScrollX();
		
		scroller.startScroll(pressedView.getScrollX(), 0, distanceX, 0,	Math.abs(distanceX));
		postInvalidate(); // Trigger computeScroll
	}
	
	/**
	 * Target is scrollX = -menuWidth. For example, width 1080 and scrollX -600 give distance 480
	 * and dx -480.
	 */
	private void showRightMenu() {
		swipeDirection = Direction.RIGHT;
		
		int distanceX = menuWidth + pressedView.getScrollX();
		
		scroller.startScroll(pressedView.getScrollX(), 0, -distanceX, 0, Math.abs(distanceX));
		postInvalidate(); // Trigger computeScroll
	}
	
	private int getScrollVelocity() {
		velocityTracker.computeCurrentVelocity(1000);
		return (int) velocityTracker.getXVelocity();
	}
	
	
	@Override
	public void computeScroll() {
		// Overriding this method allows us to perform custom behavior while a scroll is taking place.
		if (scroller.computeScrollOffset()) {
			pressedView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
			// setRemoveListener must be called before any swipe finishes, or this throws.
			if (scroller.isFinished()) {
				if (removeListener == null)
					throw new NullPointerException("RemoveListener is null, we should called setRemoveListener()");
				pressedView.scrollTo(0, 0);
				removeListener.onRemove(swipeDirection, pressedPosition);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// If the finger's no longer on the screen,
			trackVelocity(event);
			// we can't have the ListViewItem stay still
			if (!scroller.isFinished()) {
				// A down while a slide is still running keeps the previous pressed row and
				// position.
				return super.dispatchTouchEvent(event);
			}
			// Otherwise capture the coordinates of this event
			downX = (int) event.getX();
			downY = (int) event.getY();
			// Determine which item in the list was pressed
			pressedPosition = pointToPosition(downX, downY);
			// and if none was found, let the superclass
			// handle the event and bail early.
			if (pressedPosition == INVALID_POSITION) {
				return super.dispatchTouchEvent(event);
			}
			
			pressedView = getChildAt(pressedPosition - getFirstVisiblePosition());
		}
			break;
		case MotionEvent.ACTION_UP: {
			// onTouchEvent reads the fling's velocity before the tracker is recycled
			boolean handled = super.dispatchTouchEvent(event);
			recycleVelocityTracker();
			return handled;
		}
		case MotionEvent.ACTION_MOVE: {
			// A swipe starts on a horizontal fling over 600 px/s, or on horizontal travel past
			// touchSlop while vertical travel stays within it.
			if ((Math.abs(getScrollVelocity()) > 600)
					|| ((Math.abs(event.getX() - downX) > touchSlop) && (Math
							.abs(event.getY() - downY) < touchSlop))) {
				swipeInProgress = true;
			}
		}
			break;
		}

		return super.dispatchTouchEvent(event);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A new gesture starts without the swipe of an earlier one
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			swipeInProgress = false;
		// If we are swiping,
		if (swipeInProgress && pressedPosition != INVALID_POSITION) {
			// don't allow ancestors to steal the event
			requestDisallowInterceptTouchEvent(true);
			// track swipe speed
			trackVelocity(event);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:
				menuWidth = config.getScreenWidth();
				// If we are flinging the view in either direction
				int velocity = getScrollVelocity();
				if (velocity > 600) {
					// fling it to the right
					showRightMenu();
				} else if (velocity < -600) {
					// or to the left, depending on velocity
					showLeftMenu();
				} else {
					// If we are doing a slow swipe instead, settle accordingly
					settleSwipe();
				}
				// and clean up our velocity tracker
				recycleVelocityTracker();
				// Reset the swipe
				swipeInProgress = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Convert the current event to CANCEL so the
				// actual ListViewItem doesn't get the
				// message that we are moving it
				MotionEvent cancelEvent = MotionEvent.obtain(event);
				// The CANCEL copy re-enters this method and matches no case, so the superclass
				// receives it and drops the row's press and long-press handling.
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL
						| (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
				onTouchEvent(cancelEvent);
				// Calculate how much the view should move and save our new
				// location for the next event.
				int deltaX = downX - (int) event.getX();
				downX = (int) event.getX();
				pressedView.scrollBy(deltaX, 0);
				
				// A ScrollListener must be set before any swipe can happen.
				scrollListener.onItemScroll(pressedView, pressedPosition);
				
				// Finally, indicate that we have consumed this event
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
	
	public interface RemoveListener {
		public void onRemove(Direction direction, int position);
	}

	public void setRemoveListener(RemoveListener removeListener) {
		this.removeListener = removeListener;
	}
	
	public interface ScrollListener {
		public void onItemScroll(View view, int position);
	}

	public void setScrollListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}
	
	public SwipeDeleteListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		config = AppConfig.getInstance();
	}
}
