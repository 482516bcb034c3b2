/*
 * Fetches a date range of rows from a push API, lists them under date headers filtered by an
 * importance spinner, and copies checked rows into the device calendar or Google Calendar. The
 * fragment tag picks one of two parallel paths: CalendarItem rows when fragmentType equals
 * NotificationCategory.C1's string, OrderRequest rows for C2. Startup runs onViewCreated, then
 * message 1073, the spinner's first selection and a this-week click. Each date change calls
 * reloadData; its HTTP callback fills calendarItems or eventItems and posts 1072, and uiHandler
 * then rebuilds the display list the adapter reads.
 */
package com.SK.cfp.fecalendar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.SK.cfp.JsonFormat.GoogleCalendarDateData;
import com.SK.cfp.JsonFormat.GoogleCalendarInsertData;
import com.SK.cfp.R;
import com.SK.cfp.adapter.EmptyAdapter;
import com.SK.cfp.adapter.FeCalendarAdapter;
import com.SK.cfp.adapter.FeEventAdapter;
import com.SK.cfp.calendar.CalendarSync;
import com.SK.cfp.gcm.NotificationTracker;
import com.SK.cfp.main.AppConfig;
import com.SK.cfp.main.ClientSession;
import com.SK.cfp.news.AppUtils;
import com.SK.cfp.news.NotificationCategory;
import com.SK.cfp.model.CalendarItem;
import com.SK.cfp.model.OrderRequest;
import com.SK.cfp.util.HttpWorker;
import com.SK.cfp.util.Md5Util;
import com.SK.cfp.view.pinnedHeaderListView.PinnedHeaderListView;
import com.SK.cfp.view.refreshloadListView.RefreshablePullLayout;
import com.google.api.client.util.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

@SuppressLint("SimpleDateFormat")
public class FeCalendarFragment extends Fragment
{
    private View rootView, headerView;
    private Button thisWeekButton, nextWeekButton;
    private DateDisplayPicker datePicker;
    private Spinner starSpinner;
    private CheckBox selectAllCheckBox;
    private RelativeLayout loadingLayout;
    private FrameLayout contentLayout;
    private RefreshablePullLayout pullLayout;
    private PinnedHeaderListView listView;

    private FeCalendarAdapter calendarAdapter;
    private FeEventAdapter eventAdapter;

    /**
     * fragmentType holds the C1 or C2 string chosen in onCreate, and starFilter holds the current
     * spinner entry. dateBegin and dateEnd are yyyy-MM-dd bounds sent as DTimeBegin and DTimeEnd,
     * with dateEnd one week or one day after dateBegin.
     */
    private String fragmentType, starFilter, dateBegin, dateEnd;
    /**
     * Each display list is handed to its adapter in bindListeners and is rebuilt in place, so it
     * must never be reassigned. calendarItems and eventItems hold the unfiltered rows of the last
     * fetch and are cleared only by reloadData.
     */
    private ArrayList<CalendarItem> displayCalendarItems = new ArrayList<>(),
                                    calendarItems = new ArrayList<>();
    private ArrayList<OrderRequest> displayEventItems = new ArrayList<>(),
                                    eventItems = new ArrayList<>();

    private AppConfig mainState;
    private ClientSession loginSession;
    private CalendarSync googleCalendarHelper;
    /**
     * starFilterChanged becomes true on the spinner's first selection and releases the 1073 wait
     * loop. loadingShown records that a user action showed the overlay, so only one hide follows
     * each show.
     */
    private boolean starFilterChanged = false, loadingShown = false;
    /**
     * Content URIs of the calendar provider tables that insertIntoSystemCalendar queries and
     * writes.
     */
    private static Uri calendarUri = CalendarContract.Calendars.CONTENT_URI,
                       eventUri = CalendarContract.Events.CONTENT_URI,
                       reminderUri = CalendarContract.Reminders.CONTENT_URI;
    /**
     * Lets the 1072 handler test isDetached before touching views, because a response can arrive
     * after the fragment has left its activity.
     */
    private Fragment ownFragment;

    /**
     * Must run after rootView is inflated and before bindListeners, which dereferences every view
     * assigned here. The header layout is inflated against listView only for its layout parameters
     * and is then registered as the list's pinned header.
     */
    private void bindViews(LayoutInflater inflater)
    {
        thisWeekButton = rootView.findViewById(R.id.fe_calendar_btnThisWeek);
        nextWeekButton = rootView.findViewById(R.id.fe_calendar_btnNextWeek);
        datePicker = rootView.findViewById(R.id.fe_calendar_datePicker);
        starSpinner = rootView.findViewById(R.id.fe_calendar_statePicker);
        selectAllCheckBox = rootView.findViewById(R.id.fe_calendar_cbTotal);
        loadingLayout = rootView.findViewById(R.id.fe_calendar_rlLoding);
        contentLayout = rootView.findViewById(R.id.fe_calendar_frameLayout);
        pullLayout = rootView.findViewById(R.id.fe_calendar_pullLayout);
        listView = rootView.findViewById(R.id.fe_calendar_listView);
        headerView = inflater.inflate(R.layout.listview_fecalendar_header, listView, false);
        listView.setPinnedHeader(headerView);
    }

    /**
     * Swaps the loading layout and the content frame so that exactly one of them is visible.
     */
    private void setLoadingVisible(boolean isVisible)
    {
        if (isVisible)
        {
            loadingLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        }
        else
        {
            loadingLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks which week button is selected. Choosing a week clears the date picker text so it shows
     * no old day, while a pick made in the picker itself (isPanelInput) keeps its text.
     */
    private void updateDateButtons(boolean isThisWeek, boolean isNextWeek, boolean isPanelInput)
    {
        thisWeekButton.setSelected(isThisWeek);
        nextWeekButton.setSelected(isNextWeek);
        if (!isPanelInput)
        {
            datePicker.setText(null);
        }
    }

    /**
     * Posts a form body for the current fragmentType and date range, then parses the reply in the
     * worker callback. Rows are appended to calendarItems or eventItems, so callers must clear
     * those lists first, as reloadData does. Every reply, a JSON failure included, ends with
     * message 1072 carrying a Boolean, so uiHandler can hide the overlay and show an alert.
     */
    private void fetchData()
    {
        String url = mainState.getApiHost() + mainState.getPushApiPath(2),
               params = "";

        // A logged-in session sends its id and the MD5 hex of its password; otherwise the fixed
        // client/client pair is sent.
        if (loginSession.isEnabled())
        {
            params += "UID=" + loginSession.getLoginId() + "&"
                   + "UPwd=" + Md5Util.md5Hex(loginSession.getLoginPw());
        }
        else
        {
            params += "UID=client&UPwd=client";
        }

        // Example body for a guest:
        // UID=client&UPwd=client&AId=FUTMSG&DType=<type>&DTimeBegin=<begin>&DTimeEnd=<end>&QFlag=0.
        params += "&AId=FUTMSG&"
               +  "DType=" + fragmentType + "&"
               +  "DTimeBegin=" + dateBegin +"&DTimeEnd=" + dateEnd +"&QFlag=0";

        HttpWorker task = new HttpWorker();
        task.setPostData(url, params);
        task.setCallback(new HttpWorker.ResponseCallback()
        {
            @Override
            public void onResponse(long task, String response)
            {
                boolean is_success;

                try
                {
                    // The reply is an object whose Data field is itself a string. Only RCode 000
                    // treats Data as a JSON array of rows; any other code logs Data as the error
                    // text. A missing RCode or Data throws JSONException and counts as failure.
                    JSONObject jsonObj = new JSONObject(response);
                    String rCode = jsonObj.getString("RCode");
                    String msg = jsonObj.getString("Data");

                    if (rCode.equals("000"))
                    {
                        JSONArray data = new JSONArray(msg);

                        if (fragmentType.equals(NotificationCategory.C1.toString()))
                        {
                            ArrayList<CalendarItem> list = new ArrayList<>();

                            for (int i = 0; i < data.length(); i++)
                            {
                                // Each row keeps its fields under ITEM01 to ITEM07. getString
                                // throws for a missing key, which fails the whole response rather
                                // than skipping that row.
                                String importance = data.getJSONObject(i).getString("ITEM01"),
                                       dateTime = data.getJSONObject(i).getString("ITEM02"),
                                       region = data.getJSONObject(i).getString("ITEM03"),
                                       eventName = data.getJSONObject(i).getString("ITEM04"),
                                       previous = data.getJSONObject(i).getString("ITEM05"),
                                       forecast = data.getJSONObject(i).getString("ITEM06"),
                                       actual = data.getJSONObject(i).getString("ITEM07");
                                // Normalize full-width signs and strip spaces
                                if (previous.contains("－")) previous = previous.replaceAll("－", "-");
                                if (previous.contains("＋")) previous = previous.replaceAll("＋", "+");
                                if (previous.contains(" ")) previous = previous.replaceAll(" ", "");
                                if (forecast.contains("－")) forecast = forecast.replaceAll("－", "-");
                                if (forecast.contains("＋")) forecast = forecast.replaceAll("＋", "+");
                                if (forecast.contains(" ")) forecast = forecast.replaceAll(" ", "");
                                if (actual.contains("－")) actual = actual.replaceAll("－", "-");
                                if (actual.contains("＋")) actual = actual.replaceAll("＋", "+");
                                if (actual.contains(" ")) actual = actual.replaceAll(" ", "");

                                // ITEM02 must hold a ten-character date, one separator character,
                                // then a time, which is cut to HH:mm, so a time part of 08:30:00
                                // becomes 08:30. A shorter value throws
                                // StringIndexOutOfBoundsException, which the JSONException catch
                                // below does not handle.
                                String date = dateTime.substring(0, 10),
                                       time = dateTime.substring(11);

                                if (time.length() > 5) time = time.substring(0, 5);

                                list.add(new CalendarItem(date, time, importance, region, eventName, previous, forecast, actual, false));
                            }

                            // Rows are collected in a local list and added only after the whole
                            // array has parsed, so a failure partway through adds nothing.
                            calendarItems.addAll(list);
                        }
                        else if (fragmentType.equals(NotificationCategory.C2.toString()))
                        {
                            // Same layout as the branch above, but only ITEM01 to ITEM04 are read,
                            // and no sign or space normalising is done.
                            ArrayList<OrderRequest> list = new ArrayList<>();

                            for (int i = 0; i < data.length(); i++)
                            {
                                String importance = data.getJSONObject(i).getString("ITEM01"),
                                       dateTime = data.getJSONObject(i).getString("ITEM02"),
                                       region = data.getJSONObject(i).getString("ITEM03"),
                                       eventName = data.getJSONObject(i).getString("ITEM04");

                                String date = dateTime.substring(0, 10),
                                       time = dateTime.substring(11);

                                if (time.length() > 5) time = time.substring(0, 5);

                                list.add(new OrderRequest(date, time, importance, region, eventName, false));
                            }

                            eventItems.addAll(list);
                        }

                        is_success = true;
                    }
                    else
                    {
                        Timber.e("取得財經日曆資料錯誤 : %s", msg);
                        is_success = false;
                    }
                }
                catch (JSONException e)
                {
                    Timber.e("轉換JsonOBJ錯誤 : %s", e.toString());
                    is_success = false;
                }

                // 1072: data loaded
                uiHandler.sendMessage(uiHandler.obtainMessage(1072, is_success));

                // Polling is switched off after every reply, whether or not it parsed.
                NotificationTracker.setPolling(false);
            }
        });

        // The request runs as a separate task, and fetchData returns before any reply, so no code
        // after this call may rely on the new rows.
        task.start();
    }

    /**
     * Rebuilds displayCalendarItems from calendarItems under starFilter. A header row goes before
     * each run of rows that share a date, then listView is pointed at calendarAdapter and scrolled
     * to today's header if one exists. Rows must arrive grouped by date: dates A, A, B, A produce
     * two separate A headers. An empty source, or a filter that matches nothing, shows
     * EmptyAdapter with no dividers instead.
     */
    private void updateCalendarList()
    {
        listView.setAdapter(null);
        displayCalendarItems.clear();

        if (calendarItems.isEmpty())
        {
            String empty_message = getResources().getText(R.string.fe_calendar_list_txtEDataEmpty).toString();
            listView.setAdapter(new EmptyAdapter(getActivity(), empty_message));
            listView.setDividerHeight(0);
        }
        else
        {
            ArrayList<CalendarItem> list = new ArrayList<>();

            // Filter values must match the entries of R.array.fe_calendar_star. 全 keeps every row,
            // and 高, 中 and 低 keep importance "3", "2" and "1". Any other value matches no branch,
            // leaves list empty and falls through to the empty message.
            if (starFilter.equals("全"))
            {
                list.addAll(calendarItems);
            }
            else if (starFilter.equals("高"))
            {
                for (int i = 0; i < calendarItems.size(); i++)
                {
                    if (calendarItems.get(i).getImportance().equals("3"))
                    {
                        list.add(calendarItems.get(i));
                    }
                }
            }
            else if (starFilter.equals("中"))
            {
                for (int i = 0; i < calendarItems.size(); i++)
                {
                    if (calendarItems.get(i).getImportance().equals("2"))
                    {
                        list.add(calendarItems.get(i));
                    }
                }
            }
            else if (starFilter.equals("低"))
            {
                for (int i = 0; i < calendarItems.size(); i++)
                {
                    if (calendarItems.get(i).getImportance().equals("1"))
                    {
                        list.add(calendarItems.get(i));
                    }
                }
            }

            // today is formatted in the device's default time zone, so the scroll target is the
            // header whose date text equals the local date.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

            Date date = new Date();
            String today = dateFormat.format(date);
            int currIndex = -1;

            if (!list.isEmpty())
            {
                String checkDate = "";

                for (int i = 0; i < list.size(); i++)
                {
                    CalendarItem item = list.get(i);

                    // checkDate starts with no date, so the first row always opens a group.
                    // Example: dates A, A, B give header A, row, row, header B, row.
                    if (item.getDate().equals(checkDate))
                    {
                        displayCalendarItems.add(item);
                    }
                    else
                    {
                        checkDate = item.getDate();
                        displayCalendarItems.add(new CalendarItem(checkDate));
                        displayCalendarItems.add(item);

                        // currIndex is overwritten each time a group for today opens, so if
                        // today's rows are split into several runs, the last header wins.
                        if (checkDate.equals(today))
                        {
                            // The row was just appended right after its header, so one position
                            // before its index is the header.
                            currIndex = displayCalendarItems.indexOf(item) - 1;
                        }
                    }
                }

                // calendarAdapter already wraps displayCalendarItems, so it only needs
                // notifyDataSetChanged. It is also registered to receive the list's scroll events.
                listView.setAdapter(calendarAdapter);
                listView.setOnScrollListener(calendarAdapter);
                listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.calendar_dividerHeight));
                calendarAdapter.notifyDataSetChanged();

                if (currIndex != -1)
                {
                    listView.setSelection(currIndex);
                }
            }
            else
            {
                String empty_message = getResources().getText(R.string.fe_calendar_list_txtEDataEmpty).toString();
                listView.setAdapter(new EmptyAdapter(getActivity(), empty_message));
                listView.setDividerHeight(0);
            }
        }

        // Hides the overlay only if a user action showed it. The 1072 handler repeats this check
        // afterwards and finds the flag already false.
        if (loadingShown)
        {
            loadingShown = false;
            setLoadingVisible(false);
        }
    }

    /**
     * Mirrors updateCalendarList for OrderRequest rows. getUrl is compared with the same "3", "2"
     * and "1" values, getCode supplies the grouping date, and new OrderRequest(date) is the header
     * row. It has its own empty-message string.
     */
    private void updateEventList()
    {
        listView.setAdapter(null);
        displayEventItems.clear();

        if (eventItems.isEmpty())
        {
            String empty_message = getResources().getText(R.string.fe_calendar_list_txtFEEventEmpty).toString();
            listView.setAdapter(new EmptyAdapter(getActivity(), empty_message));
            listView.setDividerHeight(0);
        }
        else
        {
            ArrayList<OrderRequest> list = new ArrayList<>();

            if (starFilter.equals("全"))
            {
                list.addAll(eventItems);
            }
            else if (starFilter.equals("高"))
            {
                for (int i = 0; i < eventItems.size(); i++)
                {
                    if (eventItems.get(i).getUrl().equals("3"))
                    {
                        list.add(eventItems.get(i));
                    }
                }
            }
            else if (starFilter.equals("中"))
            {
                for (int i = 0; i < eventItems.size(); i++)
                {
                    if (eventItems.get(i).getUrl().equals("2"))
                    {
                        list.add(eventItems.get(i));
                    }
                }
            }
            else if (starFilter.equals("低"))
            {
                for (int i = 0; i < eventItems.size(); i++)
                {
                    if (eventItems.get(i).getUrl().equals("1"))
                    {
                        list.add(eventItems.get(i));
                    }
                }
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

            Date date = new Date();
            String today = dateFormat.format(date);
            int currIndex = -1;

            if (!list.isEmpty())
            {
                String checkDate = "";

                for (int i = 0; i < list.size(); i++)
                {
                    OrderRequest item = list.get(i);

                    // getCode must hold yyyy-MM-dd text, because it is compared with today's date
                    // here and later cut into year, month and day by fixed offsets.
                    if (item.getCode().equals(checkDate))
                    {
                        displayEventItems.add(item);
                    }
                    else
                    {
                        checkDate = item.getCode();
                        displayEventItems.add(new OrderRequest(checkDate));
                        displayEventItems.add(item);

                        if (checkDate.equals(today))
                        {
                            currIndex = displayEventItems.indexOf(item) - 1;
                        }
                    }
                }

                listView.setAdapter(eventAdapter);
                listView.setOnScrollListener(eventAdapter);
                listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.calendar_dividerHeight));
                eventAdapter.notifyDataSetChanged();

                if (currIndex != -1)
                {
                    listView.setSelection(currIndex);
                }
            }
            else
            {
                String empty_message = getResources().getText(R.string.fe_calendar_list_txtFEEventEmpty).toString();
                listView.setAdapter(new EmptyAdapter(getActivity(), empty_message));
                listView.setDividerHeight(0);
            }
        }

        if (loadingShown)
        {
            loadingShown = false;
            setLoadingVisible(false);
        }
    }

    /**
     * Wires every control to the shared state and must run after bindViews. Only the adapter
     * matching fragmentType is created, so the other adapter field stays null; each listener
     * guards its adapter use with the same fragmentType test.
     */
    @SuppressLint("NewApi")
    private void bindListeners()
    {
        pullLayout.setOnRefreshListener(new RefreshablePullLayout.RefreshListener()
        {
            // Pull-to-refresh posts 1074, so reloadData runs on the handler's thread. The
            // selection and overlay are left as they are.
            @Override
            public void onRefresh()
            {
                // 1074: reload
                uiHandler.sendMessage(uiHandler.obtainMessage(1074));
            }

            @Override
            public void onReset()
            {

            }
        });

        // Shows the loading overlay once, just before the first frame, then removes itself so
        // later draws are unaffected. loadingShown stays false here, so the first this-week click
        // sets it, and the following rebuild hides the overlay.
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            public boolean onPreDraw()
            {
                setLoadingVisible(true);
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });

        if (fragmentType.equals(NotificationCategory.C1.toString()))
        {
            calendarAdapter = new FeCalendarAdapter(getActivity(), displayCalendarItems);
            // Recomputes the select-all box whenever a row's check changes: it is checked only if
            // every non-header row is checked. With no non-header rows the loop finds nothing
            // unchecked, and the box ends up checked.
            calendarAdapter.setSelectionListener(new OnSelectionChangedListener()
            {
                @Override
                public void onSelectionChanged()
                {
                    boolean checkAll = true;

                    for (int i = 0; i < displayCalendarItems.size(); i++)
                    {
                        if (!displayCalendarItems.get(i).isHeader() && !displayCalendarItems.get(i).isChecked())
                        {
                            checkAll = false;
                            break;
                        }
                    }

                    selectAllCheckBox.setChecked(checkAll);
                    calendarAdapter.notifyDataSetChanged();
                }
            });
        }
        else if (fragmentType.equals(NotificationCategory.C2.toString()))
        {
            eventAdapter = new FeEventAdapter(getActivity(), displayEventItems);
            // Same rule for event rows: rows whose isPartial is true are skipped, and isActive is
            // the checked flag.
            eventAdapter.setSelectionListener(new OnSelectionChangedListener()
            {
                @Override
                public void onSelectionChanged()
                {
                    boolean checkAll = true;

                    for (int i = 0; i < displayEventItems.size(); i++)
                    {
                        if (!displayEventItems.get(i).isPartial() && !displayEventItems.get(i).isActive())
                        {
                            checkAll = false;
                            break;
                        }
                    }

                    selectAllCheckBox.setChecked(checkAll);
                    eventAdapter.notifyDataSetChanged();
                }
            });
        }

        // Each date control clears the selection, sets the range, shows the overlay if it is not
        // already shown, and reloads. Checked positions index the display list, so after a rebuild
        // old positions would point at other rows.
        thisWeekButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateDateButtons(true, false, false);

                if (fragmentType.equals(NotificationCategory.C1.toString()))
                {
                    selectAllCheckBox.setChecked(false);
                    calendarAdapter.clearSelection();
                }
                else if (fragmentType.equals(NotificationCategory.C2.toString()))
                {
                    selectAllCheckBox.setChecked(false);
                    eventAdapter.clearSelection();
                }

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

                // 當前星期一
                Calendar c = Calendar.getInstance();
                // Setting DAY_OF_WEEK to MONDAY picks the Monday inside the current week as
                // bounded by the default locale's first day of week. In a Sunday-first locale, a
                // Sunday maps to the following day.
                c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                dateBegin = dateFormat.format(c.getTime());

                // 一週後的星期一
                c.add(Calendar.WEEK_OF_YEAR, 1);
                // dateEnd is exactly seven days after dateBegin, Monday to the next Monday.
                dateEnd = dateFormat.format(c.getTime());

                if (!loadingShown)
                {
                    loadingShown = true;
                    setLoadingVisible(true);
                }

                reloadData();
            }
        });

        nextWeekButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateDateButtons(false, true, false);

                if (fragmentType.equals(NotificationCategory.C1.toString()))
                {
                    selectAllCheckBox.setChecked(false);
                    calendarAdapter.clearSelection();
                }
                else if (fragmentType.equals(NotificationCategory.C2.toString()))
                {
                    selectAllCheckBox.setChecked(false);
                    eventAdapter.clearSelection();
                }

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

                // 下周星期一
                Calendar c = new GregorianCalendar();
                // Same Monday anchor as the this-week button, moved one week forward, so this
                // range starts where the this-week range ends.
                c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                c.add(Calendar.WEEK_OF_YEAR, 1);
                dateBegin = dateFormat.format(c.getTime());

                // 再一週後的星期一
                c.add(Calendar.WEEK_OF_YEAR, 1);
                dateEnd = dateFormat.format(c.getTime());

                if (!loadingShown)
                {
                    loadingShown = true;
                    setLoadingVisible(true);
                }

                reloadData();
            }
        });

        datePicker.setOnDateChangeListener(new DateDisplayPicker.DateChangeListener()
        {
            @Override
            public void onDateChanged()
            {
                updateDateButtons(false, false, true);

                if (fragmentType.equals(NotificationCategory.C1.toString()))
                {
                    selectAllCheckBox.setChecked(false);
                    calendarAdapter.clearSelection();
                }
                else if (fragmentType.equals(NotificationCategory.C2.toString()))
                {
                    selectAllCheckBox.setChecked(false);
                    eventAdapter.clearSelection();
                }

                // The picker text is read as yyyy-M-dd and rewritten as yyyy-MM-dd, so a month
                // written as 3 becomes 03.
                String time = datePicker.getText().toString();

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-dd");
                SimpleDateFormat newDateFormat = new SimpleDateFormat("yyyy-MM-dd");

                Calendar c = new GregorianCalendar();

                try
                {
                    // If the text does not parse, c keeps the current time, and the query covers
                    // today through tomorrow.
                    c.setTime(dateFormat.parse(time));
                }
                catch (ParseException ignored) {}

                dateBegin = newDateFormat.format(c.getTime());

                // 隔天
                c.add(Calendar.DAY_OF_YEAR, 1);
                // The range is a single day: dateEnd is the day after the picked date.
                dateEnd = newDateFormat.format(c.getTime());

                if (!loadingShown)
                {
                    loadingShown = true;
                    setLoadingVisible(true);
                }

                reloadData();
            }
        });

        // A star change filters the cached rows locally and sends no new request. The Spinner
        // reports its initial selection after layout, and that first call sets starFilterChanged,
        // which ends the startup wait on message 1073.
        starSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes R.array.fe_calendar_star, whose entries must equal the strings
                // tested in updateCalendarList and updateEventList.
                String[] stars = getResources().getStringArray(R.array.fe_calendar_star);
                starFilter = stars[position];

                if (!loadingShown)
                {
                    loadingShown = true;
                    setLoadingVisible(true);
                }

                if (fragmentType.equals(NotificationCategory.C1.toString()))
                {
                    selectAllCheckBox.setChecked(false);
                    calendarAdapter.clearSelection();

                    updateCalendarList();
                }
                else if (fragmentType.equals(NotificationCategory.C2.toString()))
                {
                    selectAllCheckBox.setChecked(false);
                    eventAdapter.clearSelection();

                    updateEventList();
                }

                starFilterChanged = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // Applies the box's state to every non-header row, both in the adapter's checked positions
        // and in the row object itself. The sync methods read positions from the adapter and then
        // also require the row's own flag.
        selectAllCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CheckBox checkBox = (CheckBox) v;
                boolean isChecked = checkBox.isChecked();

                if (fragmentType.equals(NotificationCategory.C1.toString()))
                {
                    for (int i = 0; i < displayCalendarItems.size(); i++)
                    {
                        // getItem(i) is indexed by display position, which lines up with
                        // displayCalendarItems because the adapter is built on that list.
                        if (!calendarAdapter.getItem(i).isHeader())
                        {
                            calendarAdapter.setItemChecked(i, isChecked);
                            calendarAdapter.getItem(i).setChecked(isChecked);
                        }
                    }

                    if (!isChecked)
                    {
                        // Unchecking also calls clearSelection, which empties the adapter's
                        // checked set after the per-row updates.
                        calendarAdapter.clearSelection();
                    }

                    calendarAdapter.notifyDataSetChanged();
                }
                else if (fragmentType.equals(NotificationCategory.C2.toString()))
                {
                    for (int i = 0; i < displayEventItems.size(); i++)
                    {
                        if (!eventAdapter.getItem(i).isPartial())
                        {
                            eventAdapter.setItemChecked(i, isChecked);
                            eventAdapter.getItem(i).setActive(isChecked);
                        }
                    }

                    if (!isChecked)
                    {
                        eventAdapter.clearSelection();
                    }

                    eventAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Writes each checked row as an event, with a one-day reminder, into the first calendar the
     * provider returns. Callers must hold WRITE_CALENDAR, which onOptionsItemSelected and
     * onRequestPermissionsResult check first. An exception stops the loop, keeps the events
     * already inserted and shows its text in an error dialog; if no calendar is found, a warning
     * is shown and nothing is inserted.
     */
    @SuppressLint({"Recycle", "MissingPermission"})
    private void insertIntoSystemCalendar()
    {
        String eMessage = "", calId = "";
        long startMillis, endMillis;
        boolean isSuccess = true;

        ContentResolver contentResolver = getActivity().getContentResolver();
        // The query has no selection, so the first row is whichever calendar the provider lists
        // first. Its _ID becomes CALENDAR_ID for every event written.
        Cursor cursor = contentResolver.query(calendarUri, null, null, null, null);

        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            int idCol = cursor.getColumnIndex(CalendarContract.Calendars._ID);
            calId = cursor.getString(idCol);
        }

        if (cursor != null)
        {
            cursor.close();
        }

        // calId stays empty when the cursor was null or had no rows.
        if (!calId.equals(""))
        {
            try
            {
                if (fragmentType.equals(NotificationCategory.C1.toString()))
                {
                    ArrayList<Integer> posList = calendarAdapter.getCheckedPositions();

                    if (posList.size() > 0)
                    {
                        for (int i = 0; i < posList.size(); i++)
                        {
                            // Positions come from the adapter and index displayCalendarItems, so
                            // the list must not have been rebuilt since the rows were checked. The
                            // row's own checked flag is tested as well.
                            CalendarItem item = displayCalendarItems.get(posList.get(i));

                            if (item != null && item.isChecked())
                            {
                                Calendar calendar = Calendar.getInstance();

                                // Date yyyy-MM-dd and time HH:mm are cut at fixed offsets. The
                                // month is reduced by one because Calendar months count from zero:
                                // month text 03 gives 2, and time 08:30 gives hour 8 and minute
                                // 30.
                                int year = Integer.valueOf(item.getDate().substring(0, 4)),
                                    month = Integer.valueOf(item.getDate().substring(5, 7)) - 1,
                                    day = Integer.valueOf(item.getDate().substring(8)),
                                    hour = Integer.valueOf(item.getTime().substring(0, 2)),
                                    minute = Integer.valueOf(item.getTime().substring(3));

                                calendar.set(year, month, day, hour, minute);
                                startMillis = calendar.getTime().getTime();

                                // The same fields are set again, so the end equals the start and
                                // each event has zero length.
                                calendar.set(year, month, day, hour, minute);
                                endMillis = calendar.getTime().getTime();

                                ContentValues event = new ContentValues();
                                event.put(CalendarContract.Events.TITLE, "(" + item.getRegion() + ")" + item.getEventName());
                                event.put(CalendarContract.Events.DESCRIPTION, "(" + item.getRegion() + ")" + item.getEventName() + "\n今值:" +
                                        item.getActualValue() + "  前值:" + item.getPreviousValue() + "  預測:" + item.getForecastValue());
                                event.put(CalendarContract.Events.CALENDAR_ID, calId);
                                event.put(CalendarContract.Events.DTSTART, startMillis);
                                event.put(CalendarContract.Events.DTEND, endMillis);
                                event.put(CalendarContract.Events.HAS_ALARM, 1);
                                // The event time zone is the device's, the same zone the Calendar
                                // instance used to compute the millis.
                                event.put(CalendarContract.Events.EVENT_TIMEZONE, Time.getCurrentTimezone());
                                Uri newEvent = contentResolver.insert(eventUri, event);

                                // The insert returns the new row's Uri, whose last segment is its
                                // id, and the reminder row refers to that id. A null Uri throws
                                // and is handled by the catch below.
                                long eventID = Long.parseLong(newEvent.getLastPathSegment());
                                ContentValues reminder = new ContentValues();
                                reminder.put(CalendarContract.Reminders.EVENT_ID, eventID);
                                reminder.put(CalendarContract.Reminders.MINUTES, 24 * 60); // 提前一天設為開鐘(單位:分鐘)
                                contentResolver.insert(reminderUri, reminder);
                            }
                        }
                    }
                }
                else if (fragmentType.equals(NotificationCategory.C2.toString()))
                {
                    ArrayList<Integer> posList = eventAdapter.getCheckedPositions();

                    if (posList.size() > 0)
                    {
                        for (int i = 0; i < posList.size(); i++)
                        {
                            // Event rows use getCode as yyyy-MM-dd and getName as HH:mm with the
                            // same offsets, and getExtra as both title and description.
                            OrderRequest item = displayEventItems.get(posList.get(i));

                            if (item != null && item.isActive())
                            {
                                Calendar calendar = Calendar.getInstance();

                                int year = Integer.valueOf(item.getCode().substring(0, 4)),
                                    month = Integer.valueOf(item.getCode().substring(5, 7)) - 1,
                                    day = Integer.valueOf(item.getCode().substring(8)),
                                    hour = Integer.valueOf(item.getName().substring(0, 2)),
                                    minute = Integer.valueOf(item.getName().substring(3));

                                calendar.set(year, month, day, hour, minute);
                                startMillis = calendar.getTime().getTime();

                                calendar.set(year, month, day, hour, minute);
                                endMillis = calendar.getTime().getTime();

                                ContentValues event = new ContentValues();
                                event.put(CalendarContract.Events.TITLE, item.getExtra());
                                event.put(CalendarContract.Events.DESCRIPTION, item.getExtra());
                                event.put(CalendarContract.Events.CALENDAR_ID, calId);
                                event.put(CalendarContract.Events.DTSTART, startMillis);
                                event.put(CalendarContract.Events.DTEND, endMillis);
                                event.put(CalendarContract.Events.HAS_ALARM, 1);
                                event.put(CalendarContract.Events.EVENT_TIMEZONE, Time.getCurrentTimezone());
                                Uri newEvent = contentResolver.insert(eventUri, event);

                                long eventID = Long.parseLong(newEvent.getLastPathSegment());
                                ContentValues reminder = new ContentValues();
                                reminder.put(CalendarContract.Reminders.EVENT_ID, eventID);
                                reminder.put(CalendarContract.Reminders.MINUTES, 24 * 60);
                                contentResolver.insert(reminderUri, reminder);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                isSuccess = false;
                eMessage = e.toString();
                Timber.e(eMessage);
            }

            if (isSuccess)
            {
                AppUtils.showToast(getActivity(), "已增加到行事曆", Toast.LENGTH_SHORT);
            }
            else
            {
                AppUtils.showAlertDialog(2, "Error", eMessage, getActivity());
            }
        }
        else
        {
            AppUtils.showAlertDialog(0, "Warning", "找不到可新增帳戶ID!!", getActivity());
        }
    }

    // UI Threads handler
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            switch (msg.what)
            {
                // Sent by pull-to-refresh. Unlike the date controls, it neither clears the
                // selection nor shows the overlay.
                case 1074: // reload

                    reloadData();

                    break;

                // Re-posts itself on every pass until the spinner's first selection sets
                // starFilterChanged. Then one simulated this-week click sets the range and starts
                // the first fetch, so the first list is built with a real filter value.
                case 1073: // wait until the star filter has been set, then load this week

                    if (starFilterChanged)
                    {
                        thisWeekButton.callOnClick();
                    }
                    else
                    {
                        uiHandler.sendMessage(uiHandler.obtainMessage(1073));
                    }

                    break;

                case 1072: // data loaded

                    // The reply can arrive after the fragment has left its activity; in that case
                    // nothing is touched.
                    if (getActivity() == null || ownFragment == null || ownFragment.isDetached())
                    {
                        return;
                    }

                    // msg.obj is the Boolean posted by the fetchData callback.
                    boolean isSuccess = (boolean) msg.obj;

                    // Ends the pull animation on every load, whether or not it started from a
                    // pull.
                    pullLayout.finishRefresh();

                    if (fragmentType.equals(NotificationCategory.C1.toString()))
                    {
                        updateCalendarList();
                    }
                    else if (fragmentType.equals(NotificationCategory.C2.toString()))
                    {
                        updateEventList();
                    }

                    if (loadingShown)
                    {
                        loadingShown = false;
                        setLoadingVisible(false);
                    }

                    // Success resets the matching push counter in AppConfig and invalidates the
                    // options menu so the activity prepares it again.
                    if (isSuccess)
                    {
                        if (fragmentType.equals(NotificationCategory.C1.toString()))
                        {
                            mainState.setPushFECalendarCount(0);
                        }
                        else if (fragmentType.equals(NotificationCategory.C2.toString()))
                        {
                            mainState.setPushFEEventCount(0);
                        }

                        getActivity().invalidateOptionsMenu();
                    }
                    else
                    {
                        // On failure the list above is still rebuilt, and it shows the empty
                        // message because reloadData cleared the rows. The alert depends on
                        // connectivity: a query-failed warning while a network is available,
                        // otherwise a no-network alert.
                        if (AppUtils.isNetworkAvailable(getActivity()))
                        {
                            AppUtils.showAlertDialog(0, "Warning", "資料查詢失敗，請稍後再試", getActivity());
                        }
                        else
                        {
                            AppUtils.showAlertDialog(0, "網路連線失敗", "未偵測到可用網路，請開啟網路連線以查詢資料", getActivity());
                        }
                    }

                    break;
            }
        }
    };

    /**
     * Clears only the source list for the current type, because fetchData appends. The display
     * list keeps its old rows until message 1072 rebuilds it.
     */
    public void reloadData()
    {
        if (fragmentType.equals(NotificationCategory.C1.toString()))
        {
            calendarItems.clear();
        }
        else if (fragmentType.equals(NotificationCategory.C2.toString()))
        {
            eventItems.clear();
        }

        fetchData();
    }

    /**
     * Passed to googleCalendarHelper.insertEvents. It reacts only to what 3001: arg1 0 shows a
     * success toast, arg1 1 shows the not-authorized alert, and other values are ignored.
     */
    public Handler syncResultHandler = new Handler()
    {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg)
        {
            // 3001: result of inserting events into Google calendar
            if (msg.what == 3001)
            {
                switch (msg.arg1)
                {
                    case 0:

                        com.SK.cfp.util.AppUtils.showToast(getActivity(), "已增加到行事曆", Toast.LENGTH_SHORT);

                        break;

                    case 1:

                        com.SK.cfp.util.AppUtils.showAlert(1,
                                getResources().getString(R.string.google_not_auth_title),
                                getResources().getString(R.string.google_not_auth_content),
                                getActivity());

                        break;
                }
            }
        }
    };

    /**
     * Turns the checked rows into GoogleCalendarInsertData objects and hands them to
     * googleCalendarHelper in one call. Nothing is sent when no checked row passes the flag test.
     * Any exception while building them is only logged, and the user sees no message.
     */
    public void syncToGoogle()
    {
        try
        {
            ArrayList<GoogleCalendarInsertData> events = new ArrayList<>();
            ArrayList<Integer> posList;

            if (fragmentType.equals(NotificationCategory.C1.toString()))
            {
                posList = calendarAdapter.getCheckedPositions();

                if (posList.size() > 0)
                {
                    for (int i = 0; i < posList.size(); i++)
                    {
                        CalendarItem item = displayCalendarItems.get(posList.get(i));

                        if (item != null && item.isChecked())
                        {
                            GoogleCalendarInsertData event = new GoogleCalendarInsertData();
                            event.summary = "(" + item.getRegion() + ")" + item.getEventName();
                            event.description = "(" + item.getRegion() + ")" + item.getEventName() + "\n今值:" + item.getActualValue()
                                              + "  前值:" + item.getPreviousValue() + "  預測:" + item.getForecastValue();

                            // The start text is date + T + time + :00+08:00, so a time of 08:30
                            // gives T08:30:00+08:00, parsed by the Google client DateTime. The
                            // offset is fixed at +08:00, while timeZone names the device's zone.
                            String sTime = item.getDate() + "T" + item.getTime() + ":00+08:00";
                            DateTime startDateTime = new DateTime(sTime);
                            GoogleCalendarDateData start = new GoogleCalendarDateData();
                            start.dateTime = startDateTime.toString();
                            start.timeZone = Calendar.getInstance().getTimeZone().getID();
                            event.start = start;

                            // 沒有結束時間 : End時間 = Start時間
                            String eTime = item.getDate() + "T" + item.getTime() + ":00+08:00";
                            DateTime endDateTime = new DateTime(eTime);
                            GoogleCalendarDateData end = new GoogleCalendarDateData();
                            end.dateTime = endDateTime.toString();
                            end.timeZone = Calendar.getInstance().getTimeZone().getID();
                            event.end = end;

                            // 事件顯示的時間 = 事件發生時間-10分鐘
                            event.reminders = "{'useDefault':False,'overrides':[{'method':'popup','minutes':10},],}";

                            events.add(event);
                        }
                    }
                }
            }
            else if (fragmentType.equals(NotificationCategory.C2.toString()))
            {
                posList = eventAdapter.getCheckedPositions();

                if (posList.size() > 0)
                {
                    for (int i = 0; i < posList.size(); i++)
                    {
                        OrderRequest item = displayEventItems.get(posList.get(i));

                        if (item != null && item.isActive())
                        {
                            GoogleCalendarInsertData event = new GoogleCalendarInsertData();
                            event.summary = item.getExtra();
                            event.description = item.getExtra();

                            // Event rows build the same string from getCode and getName.
                            String sTime = item.getCode() + "T" + item.getName() + ":00+08:00";
                            DateTime startDateTime = new DateTime(sTime);
                            GoogleCalendarDateData start = new GoogleCalendarDateData();
                            start.dateTime = startDateTime.toString();
                            start.timeZone = Calendar.getInstance().getTimeZone().getID();
                            event.start = start;

                            // 沒有結束時間 : End時間 = Start時間
                            String eTime = item.getCode() + "T" + item.getName() + ":00+08:00";
                            DateTime endDateTime = new DateTime(eTime);
                            GoogleCalendarDateData end = new GoogleCalendarDateData();
                            end.dateTime = endDateTime.toString();
                            end.timeZone = Calendar.getInstance().getTimeZone().getID();
                            event.end = end;

                            // 事件顯示的時間 = 事件發生時間-10分鐘
                            event.reminders = "{'useDefault':False,'overrides':[{'method':'popup','minutes':10},],}";

                            events.add(event);
                        }
                    }
                }
            }

            // An empty list means no request is made and syncResultHandler receives nothing.
            if (events.size() > 0)
            {
                googleCalendarHelper.insertEvents(events, syncResultHandler, getActivity());
            }
        }
        catch (Exception e)
        {
            Timber.e(e.toString());
        }
    }

    // life-cycle callback stages
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mainState = AppConfig.getInstance();
        loginSession = ClientSession.getInstance();
        googleCalendarHelper = CalendarSync.getInstance(getActivity());

        // The fragment must be added with the tag fecalendar or feevent. Any other tag leaves
        // fragmentType null, and a null tag throws right here; every later branch calls equals on
        // fragmentType.
        fragmentType = getTag().equals("fecalendar") ?
                       NotificationCategory.C1.toString() :
                       getTag().equals("feevent") ?
                       NotificationCategory.C2.toString() : null;

        // Starting values: starFilter is replaced on the first spinner selection, and the dates on
        // the first this-week click.
        starFilter = "";
        dateBegin = "";
        dateEnd = "";

        ownFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // bindViews must come before bindListeners, which uses those views and creates the
        // adapter.
        rootView = inflater.inflate(R.layout.fragment_fecalendar, container, false);

        bindViews(inflater);
        bindListeners();

        return rootView;
    }

    /**
     * For the sync action, stops with a warning if the current adapter has no checked rows,
     * otherwise lets the user pick the device calendar or Google Calendar. An adapter that is
     * still null skips the check.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_sync)
        {
            if (fragmentType.equals(NotificationCategory.C1.toString()))
            {
                if (calendarAdapter != null && calendarAdapter.getCheckedPositions().size() < 1)
                {
                    AppUtils.showAlertDialog(0, "Warning", "請先勾選要同步的事件!!", getActivity());
                    return super.onOptionsItemSelected(item);
                }
            }
            else if (fragmentType.equals(NotificationCategory.C2.toString()))
            {
                if (eventAdapter != null && eventAdapter.getCheckedPositions().size() < 1)
                {
                    AppUtils.showAlertDialog(0, "Warning", "請先勾選要同步的事件!!", getActivity());
                    return super.onOptionsItemSelected(item);
                }
            }

            String[] calendars = new String[]{"系統行事曆", "Google行事曆"};

            // No dialog is shown while the activity is finishing.
            if (!getActivity().isFinishing())
            {
                new AlertDialog.Builder(getContext())
                        .setTitle("請選擇欲同步之行事曆")
                        .setItems(calendars, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.dismiss();

                                if (whichButton == 0) // 系統行事曆
                                {
                                    // Writes at once if WRITE_CALENDAR is granted. Otherwise it
                                    // requests the permission with code 4002 when a rationale is
                                    // due, or shows the app's permission dialog with the same
                                    // code; a grant resumes in onRequestPermissionsResult.
                                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
                                    {
                                        insertIntoSystemCalendar();
                                    }
                                    else
                                    {
                                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_CALENDAR))
                                        {
                                            requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR}, 4002);
                                        }
                                        else
                                        {
                                            com.SK.cfp.util.AppUtils.showPermissionDialog(getActivity(),
                                                    getResources().getString(R.string.ask_permission_calendar),
                                                    4002);
                                        }
                                    }
                                }
                                else // Google行事曆
                                {
                                    // Google sync needs an auth state that reports authorized;
                                    // otherwise the same alert as syncResultHandler's arg1 1 is
                                    // shown.
                                    if (googleCalendarHelper.getAuthState() != null && googleCalendarHelper.getAuthState().isAuthorized())
                                    {
                                        syncToGoogle();
                                    }
                                    else
                                    {
                                        com.SK.cfp.util.AppUtils.showAlert(1,
                                                getResources().getString(R.string.google_not_auth_title),
                                                getResources().getString(R.string.google_not_auth_content),
                                                getActivity());
                                    }
                                }
                            }
                        }).show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // The sync item is made visible on every menu preparation, which each
        // invalidateOptionsMenu call triggers.
        menu.findItem(R.id.action_sync).setVisible(true);
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults)
    {
        // 4002: write calendar permission request
        if (permsRequestCode == 4002 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            // Inserts only when the first result is a grant; a denial or an empty result does
            // nothing.
            insertIntoSystemCalendar();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Refreshes the menu so the sync item appears, then starts the 1073 startup wait.
        getActivity().invalidateOptionsMenu();
        uiHandler.sendMessage(uiHandler.obtainMessage(1073));
    }

    // 定義Listener
    public interface OnSelectionChangedListener
    {
        /**
         * Set on each adapter through setSelectionListener. The implementations in bindListeners
         * recompute the select-all box and refresh the list.
         */
        void onSelectionChanged();
    }
}
