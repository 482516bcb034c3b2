/*
 * Builds the list of yyyy-MM-dd strings for a month grid and binds one cell view to each string.
 * The constructor moves the given calendar to day 1 and calls updateDays. updateDays fills the
 * static dates list in whole weeks, starting firstDayOfWeek - 1 days before day 1 so that column 0
 * is a Sunday. getView reads that list, grays cells outside the month, highlights today's cell
 * through select, and shows an icon on any cell whose string is in markedDates.
 */
package com.SK.cfp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.SK.cfp.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Holds its grid state in instance fields, which updateDays recomputes from currentMonth and
 * getView then reads.
 */
public class CalendarAdapter extends BaseAdapter{
	// dates of all cells shown in the grid
	public static List<String> dates;
	private Context context;
	private ArrayList<String> markedDates;
	private GregorianCalendar today;
	private Calendar currentMonth;
	private View selectedView;
    public GregorianCalendar cursor;
    int firstDayOfWeek;
    int weeksInMonth;  
    int previousMonthDays;
    int leadingDays;
    public GregorianCalendar gridCalendar;
    int cellCount;
    DateFormat dateFormat;
    String dateString;
    
    String todayString;
    
	
	public CalendarAdapter(Context context, GregorianCalendar month) {
		dates = new ArrayList<String>();
		// Sets the default locale for the whole process, not only for this adapter.
		Locale.setDefault(Locale.US);
		
		currentMonth = month;
		// Cloned before currentMonth is moved to day 1, so today keeps the day that was passed
		// in. currentMonth is the caller's own object, so the caller's calendar is also moved to
		// day 1.
		today = (GregorianCalendar) month.clone();
		this.context = context;
		currentMonth.set(Calendar.DAY_OF_MONTH, 1);
		markedDates = new ArrayList<String>();
		
		dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    	// Formatted once here; getView compares each cell string with it to find today's cell.
    	todayString = dateFormat.format(today.getTime());
		
		updateDays();
	}
	
	/**
	 * Moves gridCalendar, a day-1 copy of currentMonth, to the previous month and returns that
	 * month's length. updateDays depends on this move because it clones cursor from gridCalendar
	 * afterwards.
	 */
	private int previousMonthLength(){
		if(currentMonth.get(GregorianCalendar.MONTH) == currentMonth.getActualMinimum(GregorianCalendar.MONTH))
    	{
    		// In January the previous month is December of the year before, so January of year Y
    		// gives December of Y - 1.
    		gridCalendar.set((currentMonth.get(GregorianCalendar.YEAR) - 1), currentMonth.getActualMaximum(GregorianCalendar.MONTH), 1);
    	} else {
    		gridCalendar.set(GregorianCalendar.MONTH, currentMonth.get(GregorianCalendar.MONTH) - 1);
    	}
    	return gridCalendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
	}
	
	/**
	 * Swaps the highlight: the previously selected cell goes back to the selector background and
	 * the given view gets the selected background.
	 */
	public View select(View view){
		if(selectedView != null)
		{
			selectedView.setBackgroundResource(R.drawable.calendar_cell_bgselector);
		}
		selectedView = view;
		view.setBackgroundResource(R.drawable.calendar_cell_select);
		return view;
	}
	
	public void updateDays(){
		markedDates.clear();
		dates.clear();
		Locale.setDefault(Locale.US);
		gridCalendar = (GregorianCalendar) currentMonth.clone();
        firstDayOfWeek = currentMonth.get(GregorianCalendar.DAY_OF_WEEK);
        // The cell count is always whole weeks; five weeks, for example, gives 35 cells.
        weeksInMonth = currentMonth.getActualMaximum(GregorianCalendar.WEEK_OF_MONTH);  
        cellCount = weeksInMonth * 7;
  
	    previousMonthDays = previousMonthLength();
	    // This is the previous-month day before the first cell. A month starting on Wednesday
	    // (DAY_OF_WEEK 4) after a 30-day month gives 30 - 3 = 27, so cells 0 to 2 hold days 28 to
	    // 30. A month starting on Sunday gives 30, so cursor is set to day 31, which the lenient
	    // calendar rolls over to day 1 of the current month.
	    leadingDays = previousMonthDays - (firstDayOfWeek - 1);
	        
        cursor = (GregorianCalendar) gridCalendar.clone();
        cursor.set(GregorianCalendar.DAY_OF_MONTH, leadingDays + 1);
  
        for( int i = 0; i < cellCount; i++)
        {
        	dateString = dateFormat.format(cursor.getTime());
            // Adding by DATE crosses month and year ends, so after the month's last day the cells
            // run on into the following month.
            cursor.add(GregorianCalendar.DATE, 1);
            dates.add(dateString);
        }
	}
	
	/**
	 * Left-pads single-character entries with a zero inside the caller's own list and then keeps
	 * that list, so the caller's later changes to it show up here.
	 */
	public void setMarkedDates(ArrayList<String> dates) {
		for(int i=0; i!=dates.size(); i++){
			if(dates.get(i).length() == 1){
				dates.set(i, "0" + dates.get(i));
			}
		}
		this.markedDates = dates;
	}
	
	@Override
	public int getCount() {
		return dates.size();
	}

	@Override
	public Object getItem(int position) {
		return dates.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@SuppressLint("InflateParams") 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
	    if(row == null)
	    {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        row = inflater.inflate(R.layout.gridview_calendar_item, null);
	        }
		TextView dateView = row.findViewById(R.id.date);
		
		String dayText = dates.get(position).split("-")[2];
		// Strips leading zeros, so "05" is shown as "5".
		String day = dayText.replaceFirst("^0*", "");
		
		// Grays leading cells from the previous month (a day above 1 at a position before
		// firstDayOfWeek) and trailing cells from the next month (a day below 7 at a position
		// after 28). For example, position 0 showing day 28 is grayed.
		if( (Integer.parseInt(day) > 1) && (position < firstDayOfWeek) || 
				((Integer.parseInt(day) < 7) && (position > 28)) ) 
        {
            dateView.setTextColor(Color.GRAY);
            row.setBackgroundResource(R.drawable.calendar_cell_bg_non);
            dateView.setClickable(false);
            dateView.setFocusable(false);
        } 
        else 
        {
            dateView.setTextColor(Color.WHITE);
            row.setBackgroundResource(R.drawable.calendar_cell_bgselector);
        }
		// Today's cell goes through select, which also restores the background of the cell that
		// was selected before.
		if(dates.get(position).equals(todayString)){
			select(row);
			selectedView = row;
		}

		dateView.setText(day);
		// create date string for comparison
		String date = dates.get(position);
		
		if(date.length()==1) {
			date = "0"+date;
		}
		String monthStr = ""+(currentMonth.get(Calendar.MONTH)+1);
		if(monthStr.length()==1) {
			monthStr = "0"+monthStr;
		}
		
		// show icon if date is not empty and it exists in the marked dates
		ImageView iconView = row.findViewById(R.id.date_icon); 
		// The icon shows only when an entry of markedDates equals the cell's full yyyy-MM-dd
		// string.
		if(date.length()>0 && markedDates!=null && markedDates.contains(date))
		{
			iconView.setVisibility(View.VISIBLE);
		}
		else
		{
			iconView.setVisibility(View.INVISIBLE);
		}
		return row;
	}

}
