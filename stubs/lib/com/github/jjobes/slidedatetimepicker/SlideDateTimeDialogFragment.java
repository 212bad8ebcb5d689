// Stand-in for SlideDateTimePicker (com.github.jjobes.slidedatetimepicker; not served on Maven Central):
// the dialog with a date picker and a time picker, or FixedTimeFragment's list of times when
// displayed time values are set, and Cancel/OK buttons that report to the listener.
package com.github.jjobes.slidedatetimepicker;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SlideDateTimeDialogFragment extends DialogFragment {
    public static final String TAG = "tagSlideDateTimeDialogFragment";
    private static final String FIXED_TIME_TAG = "fixedTimeTarget";
    // The list's container; the id only needs to be unique inside this dialog's views.
    private static final int FIXED_TIME_CONTAINER_ID = android.R.id.custom;

    /**
     * FixedTimeFragment reports to its target fragment, which the support library requires to sit
     * in the same FragmentManager, so this child fragment receives and keeps the picked time.
     */
    public static class FixedTime extends Fragment implements TimeChangedListener {
        int hour = -1;
        int minute;

        @Override
        public void onTimeChanged(int h, int m) {
            hour = h;
            minute = m;
        }
    }

    private SlideDateTimeListener listener;
    private DatePicker datePicker;
    private TimePicker timePicker;

    static SlideDateTimeDialogFragment newInstance(SlideDateTimeListener listener, Date initialDate,
                                                   int minuteInterval, ArrayList<String> displayedTimeValues) {
        SlideDateTimeDialogFragment fragment = new SlideDateTimeDialogFragment();
        fragment.listener = listener;
        Bundle args = new Bundle();
        args.putLong("initialDate", initialDate.getTime());
        args.putInt("minuteInterval", minuteInterval);
        args.putStringArrayList("displayedTimeValues", displayedTimeValues);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        Context context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light);
        Calendar initial = Calendar.getInstance();
        initial.setTimeInMillis(getArguments().getLong("initialDate"));
        ArrayList<String> values = getArguments().getStringArrayList("displayedTimeValues");

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        datePicker = new DatePicker(context);
        datePicker.setCalendarViewShown(false);
        datePicker.init(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH), null);
        layout.addView(datePicker);

        if (values == null) {
            timePicker = new TimePicker(context);
            timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
            timePicker.setCurrentHour(initial.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(initial.get(Calendar.MINUTE));
            layout.addView(timePicker);
        } else {
            FrameLayout timeContainer = new FrameLayout(context);
            timeContainer.setId(FIXED_TIME_CONTAINER_ID);
            layout.addView(timeContainer);
            if (getChildFragmentManager().findFragmentByTag(FIXED_TIME_TAG) == null) {
                FixedTime target = new FixedTime();
                FixedTimeFragment list = FixedTimeFragment.newInstance(0, values); // 0: light theme
                list.setTargetFragment(target, 0);
                // The target must be active before the list is created, so it is added first.
                getChildFragmentManager().beginTransaction().add(target, FIXED_TIME_TAG).commitNow();
                getChildFragmentManager().beginTransaction().add(FIXED_TIME_CONTAINER_ID, list).commit();
            }
        }

        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDateTimeCancel();
                dismiss();
            }
        });
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDateTimeSet(getSelectedDate());
                dismiss();
            }
        });
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        buttons.addView(cancel, half);
        buttons.addView(ok, new LinearLayout.LayoutParams(half));
        layout.addView(buttons);
        return layout;
    }

    /** Back or a touch outside cancels the dialog too. */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onDateTimeCancel();
    }

    /**
     * The picked day with the picked time: the time picker's minute rounded to the minute
     * interval, or the listed time (the initial time while the list offers none).
     */
    private Date getSelectedDate() {
        datePicker.clearFocus();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getArguments().getLong("initialDate"));
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        if (timePicker != null) {
            timePicker.clearFocus();
            int interval = Math.max(1, getArguments().getInt("minuteInterval"));
            int minute = Math.round(timePicker.getCurrentMinute() / (float) interval) * interval;
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, minute);
        } else {
            FixedTime fixedTime = (FixedTime) getChildFragmentManager().findFragmentByTag(FIXED_TIME_TAG);
            if (fixedTime != null && fixedTime.hour >= 0) {
                calendar.set(Calendar.HOUR_OF_DAY, fixedTime.hour);
                calendar.set(Calendar.MINUTE, fixedTime.minute);
            }
        }
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
