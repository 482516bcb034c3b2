package com.SK.cfp.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.SK.cfp.R;
import com.SK.cfp.adapter.HitPriceMyListAdapter;
import com.SK.cfp.model.OrderInfo;
import com.SK.cfp.view.pinnedHeaderListView.PinnedHeaderListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The date header of the alert lists stays on top, names the top row's day and is pushed up by the next day. */
@RunWith(RobolectricTestRunner.class)
public class PinnedHeaderListViewTest {

    private static void layout(PinnedHeaderListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 300);
    }

    @Test
    public void headerNamesTopSectionAndIsPushedUpByTheNext() {
        Context context = RuntimeEnvironment.getApplication();
        List<OrderInfo> rows = new ArrayList<>();
        for (String day : new String[] {"2024/05/01", "2024/05/02"}) {
            rows.add(new OrderInfo(day));
            for (int i = 0; i < 20; i++) {
                rows.add(new OrderInfo(day, "09:" + (10 + i), "" + i, "CME", "ES2406", "5300", "1", "0"));
            }
        }
        PinnedHeaderListView list = new PinnedHeaderListView(context);
        View header = LayoutInflater.from(context).inflate(R.layout.listview_hitpricewarning_header, list, false);
        TextView title = header.findViewById(R.id.hitprice_notify_listview_header);
        list.setPinnedHeader(header);
        list.setAdapter(new HitPriceMyListAdapter(context, rows, new HashMap<>()));

        layout(list);
        assertEquals("2024/05/01", title.getText().toString());
        assertEquals(0, header.getTop());

        // the last row of the first day, nearly scrolled out: the header moves up with it
        int rowHeight = list.getChildAt(1).getHeight();
        list.setSelectionFromTop(20, 2 - rowHeight);
        layout(list);
        assertEquals(20, list.getFirstVisiblePosition());
        assertEquals("2024/05/01", title.getText().toString());
        assertEquals(list.getChildAt(0).getBottom() - header.getHeight(), header.getTop());

        // the next day's rows on top: its date, pinned at the top again
        list.setSelectionFromTop(23, 0);
        layout(list);
        assertEquals("2024/05/02", title.getText().toString());
        assertEquals(0, header.getTop());
    }
}
