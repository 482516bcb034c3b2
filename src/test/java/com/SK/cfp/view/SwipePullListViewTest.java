/*
 * Robolectric tests feed hand-built touch sequences to the two swipe-delete list views and to the
 * pull-to-refresh layout, then read back row scroll offsets, listener callbacks and header state.
 * The helpers layout, drag and scrollAfter share one static event clock. swipeRows runs the same
 * gesture script against either list kind, collecting removals in removed and scroll callbacks in
 * scrolls. The pull test drags the inner list down, waits on a latch for onRefresh, then checks
 * the header's margin and message.
 */
package com.SK.cfp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.SK.cfp.R;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.view.refreshloadListView.RefreshablePullLayout;
import com.SK.cfp.view.refreshloadListView.SwipeDeleteExpandableListView;
import com.SK.cfp.view.refreshloadListView.SwipeDeleteListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Rows of the swipe lists slide out on a fling or a long drag; a released pull shows the refreshing header. */
@RunWith(RobolectricTestRunner.class)
public class SwipePullListViewTest {
    /**
     * Application context used to build the views and to resolve the expected header string.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the remove listener as "DIRECTION index"; swipeRows expects exactly two entries in
     * gesture order, which relies on JUnit creating a fresh instance, and so an empty list, for
     * each test.
     */
    private final List<String> removed = new ArrayList<>();
    /**
     * Counts scroll-listener calls; it is only compared before and after the vertical drag.
     */
    private int scrolls;

    /**
     * A ListView has no child rows until it is measured and laid out, so getChildAt would return
     * null without this; 480x800 matches the width given to setScreenWidth in swipeRows.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** Event times only grow: Robolectric's pooled velocity trackers keep the points of earlier tests. */
    private static long time = 1L << 40;

    /** Down on a row, moves by (dx, dy) in steps of stepMs, then the end action. */
    private static void drag(ListView list, int row, int x, int dx, int dy, int steps, int stepMs, int end) {
        // Advancing the main looper by a second first lets any slide or posted work left by the
        // previous gesture finish before a new down starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Five pixels below the row's top keeps the touch inside that row.
        int y = list.getChildAt(row).getTop() + 5;
        // Each drag starts 60000 ms after the last, and every event time in it is offset from that
        // start, so times never repeat or run backwards.
        long t = time += 60000;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves are evenly spaced fractions of the offset, e.g. dx 120 in 3 steps of 10 ms gives
        // x+40, x+80, x+120 at t+10, t+20, t+30.
        for (int i = 1; i <= steps; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * stepMs, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps, 0));
        // The end event lands at the full offset at the same time as the last move.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + steps * stepMs, end, x + dx, y + dy, 0));
    }

    /**
     * Advances the looper clock by ms, then calls computeScroll once so the scroller's position is
     * applied to the row; a negative scrollX means the row's content has moved right.
     */
    private static int scrollAfter(ListView list, View row, long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        list.computeScroll();
        return row.getScrollX();
    }

    private void swipeRows(ListView list) {
        // Keeps the AppConfig screen size equal to the size layout gives the list.
        AppConfig.getInstance().setScreenWidth(480, 800);
        layout(list);
        // the first gesture is a fling to the right: row 1 slides out, then is reported
        drag(list, 1, 100, 120, 0, 3, 10, MotionEvent.ACTION_UP);
        // The row view is read after the gesture, then sampled as time advances.
        View row = list.getChildAt(1);
        // The finger moved 120 px in 30 ms; 100 ms later the row must already be past -120, so it
        // kept sliding on its own after release.
        assertTrue(scrollAfter(list, row, 100) < -120);
        // Another second lets the slide finish so the removal is reported before the next gesture.
        scrollAfter(list, row, 1000);
        // a slow drag left past the threshold slides row 0 out to the left
        drag(list, 0, 400, -300, 0, 30, 50, MotionEvent.ACTION_UP);
        // 30 steps of 50 ms move 10 px each over 1.5 s, too slow for a fling, so only the drag
        // distance can make the row slide out.
        scrollAfter(list, list.getChildAt(0), 1000);
        assertEquals(Arrays.asList("RIGHT 1", "LEFT 0"), removed);
        // a cancelled swipe does not carry on into the next, vertical, drag
        drag(list, 2, 100, 40, 0, 2, 10, MotionEvent.ACTION_CANCEL);
        // Baseline for the scroll callbacks, taken after the cancelled gesture.
        int before = scrolls;
        drag(list, 3, 100, 0, 30, 2, 10, MotionEvent.ACTION_UP);
        // The 30 px vertical drag on row 3 must not raise any scroll callback.
        assertEquals(before, scrolls);
    }

    @Test
    public void rowsSlideOutOnAFlingOrALongDragFromTheFirstGesture() {
        // Five rows so that indexes 0 to 3 used by swipeRows all exist inside the 800 px height.
        SwipeDeleteListView list = new SwipeDeleteListView(context, null);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c", "d", "e"}));
        list.setRemoveListener((direction, i) -> removed.add(direction + " " + i));
        list.setScrollListener((view, i) -> scrolls++);
        swipeRows(list);
    }

    @Test
    public void groupRowsSlideOutOnAFlingOrALongDragFromTheFirstGesture() {
        // Every group has an empty child list, so the visible rows are exactly the five groups and
        // the row indexes match the plain list test.
        SwipeDeleteExpandableListView groups = new SwipeDeleteExpandableListView(context, null);
        List<Map<String, String>> names = new ArrayList<>();
        List<List<Map<String, String>>> children = new ArrayList<>();
        for (String name : new String[] {"a", "b", "c", "d", "e"}) {
            names.add(Collections.singletonMap("name", name));
            children.add(new ArrayList<>());
        }
        // The one "name" key is bound to text1 both for groups and for children.
        groups.setAdapter(new SimpleExpandableListAdapter(context, names, android.R.layout.simple_expandable_list_item_1,
                new String[] {"name"}, new int[] {android.R.id.text1}, children, android.R.layout.simple_list_item_1,
                new String[] {"name"}, new int[] {android.R.id.text1}));
        groups.setRemoveListener((direction, i) -> removed.add(direction + " " + i));
        groups.setScrollListener((view, i) -> scrolls++);
        swipeRows(groups);
    }

    @Test
    public void aReleasedPullShowsTheRefreshingHeaderInFull() throws InterruptedException {
        RefreshablePullLayout layout = new RefreshablePullLayout(context, null);
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
        // The test treats child 0 of the layout as the header, so it must sit before the list
        // added here.
        layout.addView(list);
        // A latch lets the test wait up to five seconds for onRefresh.
        CountDownLatch refreshed = new CountDownLatch(1);
        layout.setOnRefreshListener(new RefreshablePullLayout.RefreshListener() {
            @Override
            public void onRefresh() {
                refreshed.countDown();
            }

            @Override
            public void onReset() {
            }
        });
        layout(layout);
        View header = layout.getChildAt(0);
        // Pulls down six header heights in 3 moves of 20 ms, then releases.
        drag(list, 0, 100, 0, 6 * header.getHeight(), 3, 20, MotionEvent.ACTION_UP);
        assertTrue(refreshed.await(5, TimeUnit.SECONDS));
        // Runs pending main-thread work so the header's final margin and text are in place before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // A top margin of 0 means the header is fully shown rather than partly hidden above.
        assertEquals(0, ((ViewGroup.MarginLayoutParams) header.getLayoutParams()).topMargin);
        assertEquals(context.getString(R.string.refreshing),
                ((TextView) header.findViewById(R.id.reportlistpullview_txt_msg)).getText().toString());
    }
}
