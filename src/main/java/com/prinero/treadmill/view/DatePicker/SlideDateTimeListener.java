/*
 * Callback for a date-time picker that receives the chosen Date, with an optional cancel hook.
 */
package com.prinero.treadmill.view.DatePicker;

import java.util.Date;

public abstract class SlideDateTimeListener {

    public abstract void onDateTimeSet(Date date);

    public void onDateTimeCancel() {
    }
}
