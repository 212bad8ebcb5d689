/*
 * Callback that receives a selected time as separate hour and minute integers.
 */
package com.github.jjobes.slidedatetimepicker;

public interface TimeChangedListener {
  public void onTimeChanged(int h, int m);
}
