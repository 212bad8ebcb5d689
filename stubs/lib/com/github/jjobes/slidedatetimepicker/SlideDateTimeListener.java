// Stand-in for SlideDateTimePicker (com.github.jjobes.slidedatetimepicker; not served on Maven Central):
// receives the date and time picked in the dialog, or the cancel.
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {
    public abstract void onDateTimeSet(Date date);

    public void onDateTimeCancel() {
    }
}
