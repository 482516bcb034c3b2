package com.SK.cfp.fecalendar;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

/**
 * This class inherits android TextView, it is used to pick up any date
 * from workspace. The end user just need to click on it, then a data
 * picker dialog will show up.
 *
 * After end user picks a date, this object will display the date
 * as "Y-m-d".
 *
 */

public class DateDisplayPicker extends TextView implements
    DatePickerDialog.OnDateSetListener {

    /**
     * Kept so the dialog can be built later, when the view is clicked.
     */
    private Context context = null;

    /**
     * Constructor from code
     * @param context      context information
     */
    public DateDisplayPicker(Context context) {
        super(context);
        this.context = context;
        initClickListener();
    }

    /**
     * Constructor from XML
     * @param context      context information
     * @param attrs        attributes
     */
    public DateDisplayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initClickListener();
    }

    /**
     * Initial constructors
     * @param context      context information
     * @param attrs        attributes
     * @param defStyle     default style
     */
    public DateDisplayPicker(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initClickListener();
    }

    /**
     * Init listener of date setting
     */
    private void initClickListener() {
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
    }

    /**
     * Show date picker
     */
    private void showDatePicker() {
        // The dialog always opens on today's date, not on the date currently shown.
        Calendar cal = Calendar.getInstance();
        new DatePickerDialog(context, this,
                             cal.get(Calendar.YEAR),
                             cal.get(Calendar.MONTH),
                             cal.get(Calendar.DATE)).show();
    }

    /**
     * Handles data setting
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {
        // The text and the listener are updated only while the picker view is still shown.
        if ( view.isShown()) {
            // monthOfYear is zero-based, hence the + 1. Parts are not zero-padded: year 2024,
            // month 0, day 5 gives "2024-1-5".
            this.setText(String.format("%s-%s-%s",
                                       year,monthOfYear + 1, dayOfMonth));
            // The listener is optional; while it is null, picking a date only changes the text.
            if ( dateChangeListener != null ) {
                dateChangeListener.onDateChanged();
            }
        }
    }

    /**
     * Date change listener
     */
    private DateChangeListener dateChangeListener = null;

    /**
     * Set date change listener
     */
    public void setOnDateChangeListener(DateChangeListener dateChangeListener) {
        this.dateChangeListener = dateChangeListener;
    }

    /**
     * Interface definition
     */
    public interface DateChangeListener {

        void onDateChanged();

    }

}
