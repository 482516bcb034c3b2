/*
 * Shows a month grid of days, with days holding device calendar events marked, and a list
 * describing the events of a tapped day. onCreateView inflates a landscape or portrait layout and,
 * once WRITE_CALENDAR is held, runs initialize. initialize wires the views, builds the
 * CalendarAdapter for currentMonth and posts refreshTask, which loads events through
 * CalendarEventReader and passes their start dates to the adapter as marked dates. Month
 * navigation changes currentMonth in place, and refresh rebuilds the grid and posts the task
 * again. On rotation the layout is inflated again into the same root view, and initialize replaces
 * all adapters and state.
 */
package com.SK.cfp.fecalendar;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.SK.cfp.R;
import com.SK.cfp.adapter.CalendarAdapter;
import com.SK.cfp.adapter.HolidayAdapter;
import com.SK.cfp.model.ListItem;
import com.SK.cfp.util.AppUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class HolidayCalendarFragment extends Fragment
        {

    ArrayList<String> eventTitles, selectedDates;
    /**
     * Date part ("yyyy-MM-dd") of each event's start time, in reader order, handed to the grid
     * adapter as the dates to mark.
     */
    public ArrayList<String> dateStrings;
    /**
     * currentMonth is the object given to the CalendarAdapter constructor; nextMonth and
     * previousMonth change this same instance before refresh calls updateDays.
     */
    public GregorianCalendar currentMonth, dateCursor;
    ArrayList<ListItem> events;
    TextView titleView;
    GridView gridView;
    ListView descriptionList;
    RelativeLayout previousButton, nextButton;
    HolidayAdapter descriptionAdapter;
    public CalendarAdapter gridAdapter;
    public Handler uiHandler;

    /**
     * Runs on the main thread through uiHandler after initialize or refresh, so the dates are
     * marked after the adapter exists and after its days are rebuilt.
     */
    public Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            dateStrings.clear();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Reloads the shared reader lists; afterwards startTimes holds one entry per event
            // title.
            eventTitles = CalendarEventReader.loadEvents(getActivity());
            for (int i = 0; i < CalendarEventReader.startTimes.size(); i++) {
                dateFormat.format(dateCursor.getTime());
                dateCursor.add(Calendar.DATE, 1);
                // Cuts each start time at its first space, e.g. "2024-03-05 9:30AM" gives
                // "2024-03-05", the same form the click handler compares grid dates against.
                dateStrings.add(CalendarEventReader.startTimes.get(i).substring(0, CalendarEventReader.startTimes.get(i).indexOf(" ")).toString());
            }
            gridAdapter.setMarkedDates(dateStrings);
            gridAdapter.notifyDataSetChanged();
        }

    };

    private void initialize() {
        // A US default locale makes formatMillis, which uses the default locale, write AM/PM
        // markers that the US-locale parser in the click handler can read back.
        Locale.setDefault(Locale.US);
        findViews();
        setListeners();
        currentMonth = (GregorianCalendar)GregorianCalendar.getInstance();
        dateCursor = (GregorianCalendar)currentMonth.clone();
        dateStrings = new ArrayList<>();
        gridAdapter = new CalendarAdapter(getActivity(), currentMonth);
        gridView.setAdapter(gridAdapter);
        uiHandler = new Handler();
        // Posting runs the event load on a later pass of the main loop, after initialize has
        // returned.
        uiHandler.post(refreshTask);
        // Backing list of the description view; the click handler clears and refills it, then
        // notifies descriptionAdapter.
        events = new ArrayList<>();
        descriptionAdapter = new HolidayAdapter(getActivity(), events);
        descriptionList.setAdapter(descriptionAdapter);
        titleView.setText(android.text.format.DateFormat.format("MMMM yyyy", currentMonth));
    }

    /**
     * Needs rootView to hold the current layout, so it runs only after inflation in onCreateView
     * or onConfigurationChanged.
     */
    private void findViews() {
        titleView = (TextView)rootView.findViewById(R.id.fecalendar_holiday_title);
        previousButton = (RelativeLayout) rootView.findViewById(R.id.fecalendar_holiday_previous);
        nextButton = (RelativeLayout) rootView.findViewById(R.id.fecalendar_holiday_next);
        gridView = (GridView) rootView.findViewById(R.id.fecalendar_holiday_gridview);
        descriptionList = (ListView) rootView.findViewById(R.id.fecalendar_holiday_description);
    }

    private void setListeners() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (events.size() > 0) {events.clear();}
                selectedDates = new ArrayList<>();
                ((CalendarAdapter)parent.getAdapter()).select(view);
                // Read before any month switch, so the tapped date is kept even when refresh
                // rebuilds the grid.
                String selectedGridDate = CalendarAdapter.dates.get(position);
                // Third field of "yyyy-MM-dd" with leading zeros stripped, e.g. "2024-03-05" gives
                // 5.
                int selectedDay = Integer.parseInt(selectedGridDate.split("-")[2].replaceFirst("^0*",""));
                // A high day number in the first positions (0 to 7) is taken as a previous-month
                // day, and a low day number past position 28 as a next-month day; e.g. day 30 at
                // position 2 moves back one month before the events are listed.
                if ((selectedDay > 10) && (position < 8)){
                    previousMonth();
                    refresh();
                } else if ((selectedDay < 7) && (position > 28)){
                    nextMonth();
                    refresh();
                }
                ((CalendarAdapter)parent.getAdapter()).select(view);
                for (int i = 0; i < CalendarEventReader.startTimes.size(); i++){
                    // Keeps only events whose start date text equals the tapped grid date.
                    if (CalendarEventReader.startTimes.get(i).substring(0, CalendarEventReader.startTimes.get(i).indexOf(" ")).equals(selectedGridDate)){
                        ListItem curItem = new ListItem();
                        curItem.setLabel(CalendarEventReader.titles.get(i));
                        // Same pattern that formatMillis writes, so start and end strings parse
                        // back to calendar times.
                        DateFormat startFormatter = new SimpleDateFormat("yyyy-MM-dd h:mma", Locale.US);
                        Calendar startTimeCal = Calendar.getInstance();
                        // If parsing fails, startTimeCal keeps the current time and that time is
                        // shown.
                        try {
                            startTimeCal.setTime(startFormatter.parse(CalendarEventReader.startTimes.get(i)));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        DateFormat eventDateFormatter = new SimpleDateFormat("EEEE, MMMM d h:mma", Locale.US);
                        // Gives e.g. "Tuesday, March 5 9:30AM".
                        String eventTimeString = eventDateFormatter.format(startTimeCal.getTime());
                        // An empty end time means DTEND was null; otherwise startTimeCal is reused
                        // for the end, giving e.g. "Tuesday, March 5 9:30AM - Tuesday, March 5
                        // 10:30AM".
                        if (!CalendarEventReader.endTimes.get(i).equals("")){
                            try {
                                startTimeCal.setTime(startFormatter.parse(CalendarEventReader.endTimes.get(i)));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            eventTimeString += " - " + eventDateFormatter.format(startTimeCal.getTime());
                        }
                        curItem.setTitle(eventTimeString);
                        curItem.setCount(0);
                        events.add(curItem);
                    }
                }
                descriptionAdapter.notifyDataSetChanged();
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousMonth();
                refresh();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextMonth();
                refresh();
            }

        });
    }

    /**
     * Looks up the title again from rootView so it uses the current layout after rotation; days
     * are rebuilt before the posted task marks event dates on them.
     */
    public void refresh() {
        final TextView titleView = (TextView) rootView.findViewById(R.id.fecalendar_holiday_title);
        gridAdapter.updateDays();
        gridAdapter.notifyDataSetChanged();
        uiHandler.post(refreshTask);
        titleView.setText(android.text.format.DateFormat.format("MMMM yyyy", currentMonth));
    }

    /**
     * In the last month the year goes up by one and the month wraps to the first on day 1, e.g.
     * December 2024 becomes January 1, 2025; otherwise only the month field goes up.
     */
    protected void nextMonth() {
        if (currentMonth.get(GregorianCalendar.MONTH)
                == currentMonth.getActualMaximum(GregorianCalendar.MONTH)) {
            currentMonth.set(GregorianCalendar.YEAR,
                    currentMonth.get(GregorianCalendar.YEAR) + 1);
            currentMonth.set(GregorianCalendar.MONTH,
                    currentMonth.getActualMinimum(GregorianCalendar.MONTH));
            currentMonth.set(GregorianCalendar.DATE, 1);
        } else {
            currentMonth.set(GregorianCalendar.MONTH,
                    currentMonth.get(GregorianCalendar.MONTH) + 1);
        }
    }

    /**
     * Mirror of nextMonth: in the first month the year goes down and the month becomes the last on
     * day 1, e.g. January 2025 becomes December 1, 2024.
     */
    protected void previousMonth() {
        if (currentMonth.get(GregorianCalendar.MONTH)
                == currentMonth.getActualMinimum(GregorianCalendar.MONTH)) {
            currentMonth.set(GregorianCalendar.YEAR,
                    currentMonth.get(GregorianCalendar.YEAR) - 1);
            currentMonth.set(GregorianCalendar.MONTH,
                    currentMonth.getActualMaximum(GregorianCalendar.MONTH));
            currentMonth.set(GregorianCalendar.DATE, 1);
        } else {
            currentMonth.set(GregorianCalendar.MONTH,
                    currentMonth.get(GregorianCalendar.MONTH) - 1);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup rootView = (ViewGroup)getView();
        // The children are removed and the new layout is inflated into this same root, because
        // inflate with a root argument attaches to it and returns it, so the fragment keeps its
        // view.
        rootView.removeAllViewsInLayout();
        int layoutID;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            // Landscape hides the support action bar and uses the horizontal layout; portrait
            // shows it and uses the vertical one.
            layoutID = R.layout.fragment_fecalendar_hholiday;
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
            layoutID = R.layout.fragment_fecalendar_vholiday;
        }
        this.rootView = inflater.inflate(layoutID, rootView);
        initialize();
    }

    /**
     * Set by onCreateView and replaced in onConfigurationChanged; findViews and refresh read their
     * views from it.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        int layoutID;
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            layoutID = R.layout.fragment_fecalendar_hholiday;
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
            layoutID = R.layout.fragment_fecalendar_vholiday;
        }
        // attachToRoot is false because the fragment's container adds the returned view itself.
        rootView = inflater.inflate(layoutID, container, false);
        // Without WRITE_CALENDAR, initialize is not run here but once the request is granted.
        // When no rationale is due, a toast explains the request.
        if (ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            //ask for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.WRITE_CALENDAR)) {
                // Request code 4002 is the one matched in onRequestPermissionsResult to start
                // initialize.
                requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR},
                        4002);
            } else {
                String message = getResources().getString(R.string.ask_permission_calendar);
                AppUtils.showToast(getActivity(), message,
                        4002);
                requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR},
                        4002);
            }
        } else {
            initialize();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only the first result is checked because a single permission is requested; on denial
        // initialize never runs, so the inflated views have no adapters or listeners.
        if (requestCode == 4002){
            if (grantResults.length > 0
                    && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
                initialize();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }
}
