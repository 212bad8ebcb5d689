// Stand-in for SlideDateTimePicker (com.github.jjobes.slidedatetimepicker; not served on Maven Central):
// collects the picker's settings and shows the date and time dialog.
package com.github.jjobes.slidedatetimepicker;

import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.Date;

public class SlideDateTimePicker {
    private final Builder builder;

    private SlideDateTimePicker(Builder builder) {
        this.builder = builder;
    }

    /** Shows the dialog; without an initial date it starts at the current time. */
    public void show() {
        Date initialDate = builder.initialDate != null ? builder.initialDate : new Date();
        SlideDateTimeDialogFragment.newInstance(builder.listener, initialDate, builder.minuteInterval, builder.displayedTimeValues)
                .show(builder.fragmentManager, SlideDateTimeDialogFragment.TAG);
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        private SlideDateTimeListener listener;
        private Date initialDate;
        private int minuteInterval = 1;
        private ArrayList<String> displayedTimeValues;

        public Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setListener(SlideDateTimeListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            this.initialDate = initialDate;
            return this;
        }

        public Builder setMinuteInterval(int minuteInterval) {
            this.minuteInterval = minuteInterval;
            return this;
        }

        /** Entries such as "09:30" shown in a list in place of the time picker. */
        public Builder setDisplayedTimeValues(ArrayList<String> displayedTimeValues) {
            this.displayedTimeValues = displayedTimeValues;
            return this;
        }

        public SlideDateTimePicker build() {
            return new SlideDateTimePicker(this);
        }
    }
}
