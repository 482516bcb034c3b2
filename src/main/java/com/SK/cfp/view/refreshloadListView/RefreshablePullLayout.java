/*
 * Wraps a list in a vertical layout with a pull-down header above it. The header is hidden by a
 * negative top margin equal to its height, and the layout listens to the list's touches. While the
 * list is at its top, dragging down moves the header at half the finger distance and sets phase 0
 * (pull) or 1 (release). Lifting in phase 1 slides the header in, enters phase 2 and calls
 * onRefresh; lifting in phase 0 slides it back. The owner's finishRefresh hides it again, calls
 * onReset and ends in phase 3; these slides run on AsyncTask workers that publish each margin step
 * to the UI thread.
 */
package com.SK.cfp.view.refreshloadListView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.SK.cfp.R;

import java.util.Date;

@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
public class RefreshablePullLayout extends LinearLayout implements View.OnTouchListener{
	
	private RefreshListener refreshListener;
	
	// Negative header height, set on first layout; a margin at or below it means the header is
	// fully hidden.
	private int hiddenTopMargin;
    private ViewGroup.MarginLayoutParams headerLayoutParams;
    // Phase 0 pull, 1 release, 2 refreshing, 3 idle; volatile because ShowRefreshTask and
    // CollapseHeaderTask also write it on worker threads.
    private volatile int state = 3;
    // Phase last shown in the header; updateHeaderState redraws only when it differs from state,
    // and only onTouch advances it.
    private int lastState = state;
    // Raw Y where pulling began; drag offsets are measured from here.
    private float touchStartY = 0;
    private int touchSlop = 0;
    private View headerView;
    private ProgressBar progressBar;
    private ImageView arrowImage;
    private TextView statusText;
    private TextView lastDateText;
    // Guards onLayout so the header is hidden and the list is wired up only once.
    private boolean laidOut = false;
    private boolean ableToPullDown = false;
    private Date lastRefreshTime = null;
    
    private ListView listView; 
    private SwipeDeleteExpandableListView expandableListView; 
    private SwipeDeleteListView swipeListView;
    private boolean usesExpandableList = false;
    private boolean usesSwipeListView = false;
    private boolean disabled = false;
    
    
    public RefreshablePullLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // The header is inflated without a parent, so its layout params come from addView below.
        headerView = LayoutInflater.from(context).inflate(R.layout.rllistview_pullheader, null, true);

        progressBar = headerView.findViewById(R.id.reportlistpullview_prog_refresh);
        arrowImage = headerView.findViewById(R.id.reportlistpullview_img_refresh);
        statusText = headerView.findViewById(R.id.reportlistpullview_txt_msg);
        lastDateText = headerView.findViewById(R.id.reportlistpullview_txt_lastdate);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        
        lastRefreshTime = new Date();
        
        setOrientation(LinearLayout.VERTICAL);
        addView(headerView, 0);
    }
	
	
	// Joins date, locale AM/PM marker and 12-hour time. For 2:05 PM the marker "PM" becomes 下午
	// (afternoon), giving the date, a space and 下午2:05. Markers other than exactly "AM" or "PM"
	// pass through unchanged.
	private String formatRefreshTime(Date time){
		String dateStr = DateFormat.format("yyyy/MM/dd", time.getTime()).toString();
		String timeStr = DateFormat.format("h:mm", time.getTime()).toString();
		String apStr = DateFormat.format("a", time.getTime()).toString();
		if(apStr.compareTo("PM") == 0) apStr = "下午";
		if(apStr.compareTo("AM") == 0) apStr = "上午";
		
		
		return (dateStr + " " + apStr + timeStr);
	}
	
	
    // Paces the worker-thread slide loops; an interruption is only printed and the loop continues.
    private void sleep(int millis) {
        try { 
        	Thread.sleep(millis); 
        } catch (InterruptedException e) { 
        	e.printStackTrace(); 
        }
    }
    
    private void setLastDateText(String text){
    	if(disabled) return;
    	
    	lastDateText.setText(text);
    }
    
    // Phase 0 turns the arrow from 180 to 360 degrees and phase 1 from 0 to 180, about its centre.
    // Other phases give a zero turn. Fill-after keeps the last angle between calls.
    private void rotateArrow() {
        float pivotX = arrowImage.getWidth() / 2f;
        float pivotY = arrowImage.getHeight() / 2f;
        
        float fromDegrees = 0f;
        float toDegrees = 0f;
        if (state == 0) {
            fromDegrees = 180f;
            toDegrees = 360f;
        } else if (state == 1) {
            fromDegrees = 0f;
            toDegrees = 180f;
        }

        RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees, pivotX, pivotY);
        animation.setDuration(100);
        animation.setFillAfter(true);
        arrowImage.startAnimation(animation);
    }
    
    private void updateHeaderState() {
    	if(disabled) return;
    	
        // Besides the text and icons, the shown time is reset to now on every phase change.
        if (lastState != state) {
            switch (state) {
            case 0:
                statusText.setText(getResources().getString(R.string.pull_to_refresh));
                progressBar.setVisibility(View.GONE);
                arrowImage.setVisibility(View.VISIBLE);
                rotateArrow();
                break;
            case 1:
                statusText.setText(getResources().getString(R.string.release_to_refresh));
                progressBar.setVisibility(View.GONE);
                arrowImage.setVisibility(View.VISIBLE);
                rotateArrow();
                break;
            case 2:
                progressBar.setVisibility(View.VISIBLE);
                arrowImage.setVisibility(View.GONE);
                statusText.setText(getResources().getString(R.string.refreshing));
                break;
            }
            
            lastRefreshTime = new Date();
            setLastDateText(formatRefreshTime(lastRefreshTime));
        }
    }
    
    
    // An empty list counts as at the top. Otherwise pulling needs item 0 visible with its top at
    // 0.
    private void setIsAbleToPullDown(MotionEvent event) {
    	View firstChild;
    	
    	if(usesSwipeListView)
    		firstChild = swipeListView.getChildAt(0);
    	else if(usesExpandableList)
    		firstChild = expandableListView.getChildAt(0);
        else
        	firstChild = listView.getChildAt(0);
    	
        if (firstChild == null) {
            ableToPullDown = true;
        } else {
        	int firstVisibleItem = -1;
        	
        	if(usesSwipeListView)
        		firstVisibleItem = swipeListView.getFirstVisiblePosition();
        	else if(usesExpandableList)
        		firstVisibleItem = expandableListView.getFirstVisiblePosition();
            else
            	firstVisibleItem = listView.getFirstVisiblePosition();
        	
            if (firstVisibleItem == 0 && firstChild.getTop() == 0) {
                // Resets the start point only on the first event at the top, so the offset counts
                // from where the list reached the top, not from the touch down.
                if (!ableToPullDown) {
                    touchStartY = event.getRawY();
                }
                ableToPullDown = true;
            } else {
                // Once the list scrolls away from the top, a half-shown header snaps back to
                // hidden.
                if (headerLayoutParams.topMargin != hiddenTopMargin) {
                    headerLayoutParams.topMargin = hiddenTopMargin;
                    headerView.setLayoutParams(headerLayoutParams);
                }
                
                ableToPullDown = false;
            }
        }
    }
    
    
    // Slides the header from its current margin to hidden in 20 px steps. For example, with hidden
    // at -120 and margin 0 it publishes -20 through -100. The loop then clamps to -120, calls
    // onReset on the worker thread and hands -120 to onPostExecute.
    class CollapseHeaderTask extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            int topMargin = 0;
            // Before the first layout there are no params; the cancelled task skips onPostExecute.
            if (headerLayoutParams == null) {
                cancel(true);
                return null;
            }
            
            topMargin = headerLayoutParams.topMargin;
            while (true) {
                topMargin = topMargin - 20;
                if (topMargin <= hiddenTopMargin) {
                    topMargin = hiddenTopMargin;
                    if(refreshListener != null)
                    	refreshListener.onReset();
                    
                    break;
                }
                publishProgress(topMargin);
                sleep(10);
            }
            return topMargin;
        }
        
        @Override
        protected void onProgressUpdate(Integer... topMargin) {
            headerLayoutParams.topMargin = topMargin[0];
            headerView.setLayoutParams(headerLayoutParams);
        }
        
        @Override
        protected void onPostExecute(Integer topMargin) {
            headerLayoutParams.topMargin = topMargin;
            headerView.setLayoutParams(headerLayoutParams);
            // Phase 3 is set only after the final margin is applied on the UI thread.
            state = 3;
        }
    }

    // Slides a pulled header toward margin 0 in 20 px steps, then enters phase 2, publishes 0 and
    // calls onRefresh on the worker thread. For example, margin 70 publishes 50, 30, 10 and 0.
    class ShowRefreshTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            int topMargin = headerLayoutParams.topMargin;
            while (true) {
                topMargin = topMargin - 20;
                if (topMargin <= 0) {
                    topMargin = 0;
                    break;
                }
                publishProgress(topMargin);
                sleep(10);
            }
            state = 2;
            publishProgress(topMargin);
            if(refreshListener != null)
            	refreshListener.onRefresh();
            
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Integer... topMargin) {
            // Runs on the UI thread, so the final publish after state becomes 2 is what switches
            // the header to its refreshing look.
            updateHeaderState();
            headerLayoutParams.topMargin = topMargin[0];
            headerView.setLayoutParams(headerLayoutParams);
        }
    }
    
    
    // Must run on the UI thread because AsyncTask.execute requires it. It moves to phase 3 at
    // once, while the header slides away afterwards.
    public void finishRefresh() {
        state = 3;
        new CollapseHeaderTask().execute();
    }
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		setIsAbleToPullDown(event);
		
        if (ableToPullDown) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: 
                    touchStartY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE: 
                    float touchMoveY = event.getRawY();
                    int offset = (int) (touchMoveY - touchStartY);
                    
                    // A drag upward with the header already hidden is left to the list so it
                    // scrolls normally.
                    if (offset <= 0 && headerLayoutParams.topMargin <= hiddenTopMargin) {
                        return false;
                    } else if (offset < touchSlop) {
                        return false;
                    } else if (state != 2) {
                        // The phase comes from the margin before this move. With hidden -120 and
                        // an offset of 300, the margin becomes 150 - 120 = 30, so the next move
                        // reports phase 1.
                        if (headerLayoutParams.topMargin > 0) {
                            state = 1;
                        } else {
                            state = 0;
                        }
                        
                        // Halving the offset makes the header follow at half the finger's speed.
                        headerLayoutParams.topMargin = (offset / 2) + hiddenTopMargin;
                        headerView.setLayoutParams(headerLayoutParams);
                    }
                    
                    break; 
                // Any other action, such as up or cancel, ends the drag: phase 1 starts the
                // refresh and phase 0 slides the header back.
                default: 
                    if (state == 1) {
                        new ShowRefreshTask().execute();
                    } else if (state == 0) {
                        new CollapseHeaderTask().execute();
                    }
                    break;
            }
            
            
            // While pulling, the list's press and focus are turned off so no item highlights. The
            // event is consumed so the list does not scroll with the pull.
            if (state == 0 || state == 1) {
                updateHeaderState();
                if(usesSwipeListView){
                	swipeListView.setPressed(false);
                	swipeListView.setFocusable(false);
                    swipeListView.setFocusableInTouchMode(false);
                }
                else if(usesExpandableList){
                	expandableListView.setPressed(false);
                	expandableListView.setFocusable(false);
                	expandableListView.setFocusableInTouchMode(false);
                }
                else{
                	listView.setClickable(false);
                	listView.setPressed(false);
                	listView.setFocusable(false);
                    listView.setFocusableInTouchMode(false);
                }

                lastState = state;
                
                return true;
            }
		}
		
		return false;
	}
	
	
	@Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        
        // Runs once, after the header has a measured height. The list is taken from child index 1,
        // since the header was inserted at index 0.
        if (changed && !laidOut) {
            hiddenTopMargin = -headerView.getHeight();
            headerLayoutParams = (ViewGroup.MarginLayoutParams) headerView.getLayoutParams();
            headerLayoutParams.topMargin = hiddenTopMargin;

            if(usesSwipeListView){
            	swipeListView = (SwipeDeleteListView) getChildAt(1);
                swipeListView.setOnTouchListener(this);
            }
            else if(usesExpandableList){
            	expandableListView = (SwipeDeleteExpandableListView) getChildAt(1);
            	expandableListView.setOnTouchListener(this);
            }
            else{
            	listView = (ListView) getChildAt(1);
            	listView.setOnTouchListener(this);
            }
            
            laidOut = true;
        }
    }
	
	
	
    public void setOnRefreshListener(RefreshListener listener) {
    	refreshListener = listener;
    }
    
    // onRefresh runs on ShowRefreshTask's worker thread and onReset on CollapseHeaderTask's, so
    // listeners must post any view changes to the UI thread.
    public interface RefreshListener {
        public void onRefresh();
        public void onReset();
    }

}
