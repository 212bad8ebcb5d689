/*
 * Shows a themed NumberPicker over a fixed list of "hour:minute" strings and reports each
 * selection to the target fragment as two integers. newInstance stores the theme and the list in
 * the arguments Bundle. onCreate binds the target fragment as the TimeChangedListener.
 * onCreateView then builds the picker and reports the first entry, so the listener holds a value
 * before any scroll happens.
 */
package com.github.jjobes.slidedatetimepicker;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import java.util.ArrayList;

public class FixedTimeFragment extends Fragment {
  private NumberPicker mPicker;
  private TimeChangedListener mCallback;
  private ArrayList<String> values;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      // onCreate runs before onCreateView, so the listener is bound before the first report there.
      // The caller must have set a target fragment that implements TimeChangedListener; any other
      // type makes this cast throw.
      mCallback = (TimeChangedListener) getTargetFragment();
    } catch (ClassCastException ex) {
      throw new ClassCastException("Calling fragment must implement TimeFragment.TimeChangedListener interface");
    }
  }

  public static final FixedTimeFragment newInstance(int theme, ArrayList values) {
    final FixedTimeFragment f = new FixedTimeFragment();
    final Bundle b = new Bundle();
    b.putInt("theme", theme);
    b.putStringArrayList("values", values);
    f.setArguments(b);
    return f;
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                           final Bundle savedInstanceState) {
    int theme = getArguments().getInt("theme");
    values = getArguments().getStringArrayList("values");

    // theme 1 is the dark theme
    Context contextThemeWrapper = new ContextThemeWrapper(getActivity(),
        theme == 1 ? android.R.style.Theme_Holo : android.R.style.Theme_Holo_Light);

    LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
    View view = localInflater.inflate(R.layout.fragment_fixed_time, container, false);

    mPicker = (NumberPicker) view.findViewById(R.id.fixedNumberPicker);
    // Picker indices 0 to size-1 map one-to-one onto this array, so newVal in the change listener
    // indexes it directly.
    final String[] array = new String[values.size()];
    for (int i = 0; i < values.size(); i++) {
      array[i] = values.get(i);
    }
    mPicker.setMinValue(0);
    mPicker.setMaxValue(array.length - 1);
    mPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    mPicker.setDisplayedValues(array);
    mPicker.setWrapSelectorWheel(false);

    mPicker.setValue(0);
    mPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
      @Override
      public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        onValueChanged(array[newVal]);
      }
    });

    // Reports the initially selected entry at index 0, because setValue does not fire the change
    // listener.
    onValueChanged(array[0]);
    return view;
  }

  private void onValueChanged(final String selectedValue) {
    // For example, "14:30" gives hour 14 and minute 30. A string without exactly one colon is
    // ignored. Non-numeric parts throw inside the try and are dropped without a callback.
    String[] set = selectedValue.split(":");
    if (set.length == 2) {
      try {
        int hour = new Integer(set[0]);
        int minute = new Integer(set[1]);
        mCallback.onTimeChanged(hour, minute);
      } catch (Exception ex) {

      }
    }
  }
}
