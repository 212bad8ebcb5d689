/*
 * Shows a modal dialog with one scroll wheel per column of string lists, optionally topped by
 * checkboxes, and reports the chosen entries to a callback the caller supplies. The constructor
 * sizes two parallel result lists to the column count. display builds the view on the default
 * activity's UI thread, seeds each wheel from defaultSelection and routes every wheel change
 * through onSelection into those lists. Checkbox states are written back into checkboxesSelection
 * as they are toggled, so the caller reads them from that list after the callback. Both buttons
 * pass the same two result lists and differ only in the canceled flag.
 */
package driver.insoftdev.androidpassenger.managers.commander;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;

import java.util.ArrayList;

public class MultiplePickerView {
    /**
     * The cancel button passes canceled as true and OK passes false. For each column, in column
     * order, the lists hold the entry text and its position.
     */
    public interface MultiplePickerViewSelection {
        void onSelect(boolean canceled, ArrayList<String> selectionTitles, ArrayList<Integer> selectionIndexes);
    }

    String title = "";
    /**
     * The outer list is the columns; each inner list holds the entries shown on that column's
     * wheel.
     */
    ArrayList<ArrayList<String>> data = null;
    /**
     * Holds one starting position per column. display reads it for every column, so it must be at
     * least as long as data, and each value must fall within its column.
     */
    ArrayList<Integer> defaultSelection = null;
    ArrayList<String> selectionTitles = null;
    ArrayList<Integer> selectionIndexes = null;
    /**
     * Must be assigned before a button is tapped, because both button handlers invoke it without a
     * null check.
     */
    public MultiplePickerViewSelection callback;
    /**
     * Checkboxes are shown only when both of these lists are set and have equal length; entry i of
     * each list describes checkbox i.
     */
    public ArrayList<String> checkboxesDescription = null;
    public ArrayList<Boolean> checkboxesSelection = null;

    public MultiplePickerView(String someTitle, ArrayList<ArrayList<String>> someData, ArrayList<Integer> someDefaultSelection) {
        data = someData;
        defaultSelection = someDefaultSelection;
        title = someTitle;
        selectionTitles = new ArrayList<>();
        selectionIndexes = new ArrayList<>();

        // These placeholder entries let onSelection use set() at each column index; display
        // overwrites them with the default selections.
        for (int i = 0; i < someData.size(); i++) {
            selectionIndexes.add(0);
            selectionTitles.add(someData.get(0).get(0));
        }
    }

    /**
     * context supplies the dialog and its widgets, and the work is posted to the default
     * activity's UI thread. If building the dialog throws, the exception is printed and no dialog
     * is shown.
     */
    public void display(final Context context) {
        AppSettings.getDefaultActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle(title).setCancelable(false);

                    LinearLayout mainLinearLayout = new LinearLayout(context);
                    mainLinearLayout.setOrientation(LinearLayout.VERTICAL);
                    mainLinearLayout.setPadding(Utilities.getPixelsFromDP(10), Utilities.getPixelsFromDP(5), Utilities.getPixelsFromDP(10), Utilities.getPixelsFromDP(5));
                    alertDialogBuilder.setView(mainLinearLayout);

                    //checkboxes
                    if (checkboxesDescription != null && checkboxesSelection != null && checkboxesDescription.size() == checkboxesSelection.size()) {
                        for (int i = 0; i < checkboxesDescription.size(); i += 1) {
                            final String description = checkboxesDescription.get(i);
                            final Boolean selection = checkboxesSelection.get(i);
                            final int checkboxIndex = i;

                            CheckBox aCheckbox = new CheckBox(AppSettings.getDefaultContext());
                            aCheckbox.setChecked(selection);
                            aCheckbox.setText(description);
                            aCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // Keeps the caller's list in step with the box, so the value
                                    // seen after OK or cancel is the final toggled state.
                                    checkboxesSelection.set(checkboxIndex, isChecked);
                                }
                            });
                            mainLinearLayout.addView(aCheckbox);
                        }
                    }

                    LinearLayout pickersLayout = new LinearLayout(context);
                    pickersLayout.setOrientation(LinearLayout.HORIZONTAL);
                    // weightSum equals the column count, and each wheel below gets width 0 and
                    // weight 1, so the columns share the row equally; with three columns each gets
                    // a third.
                    pickersLayout.setWeightSum(data.size());
                    pickersLayout.setPadding(Utilities.getPixelsFromDP(10), Utilities.getPixelsFromDP(5), Utilities.getPixelsFromDP(10), Utilities.getPixelsFromDP(5));
                    mainLinearLayout.addView(pickersLayout);

                    //pickers
                    for (int i = 0; i < data.size(); i++) {
                        ArrayList<String> someArray = data.get(i);
                        final int pickerIndex = i;
                        final String[] theContent = new String[someArray.size()];
                        for (int j = 0; j < someArray.size(); j++) {
                            theContent[j] = someArray.get(j);
                        }

                        NumberPicker somePicker = new NumberPicker(context);
                        somePicker.setMinValue(0);
                        // Wheel values are indices from 0 to size-1 into theContent, and the wheel
                        // shows those strings instead of numbers; a column with 4 entries spans 0
                        // to 3.
                        somePicker.setMaxValue(someArray.size() - 1);
                        somePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                        somePicker.setDisplayedValues(theContent);
                        // Wrapping is off, so the wheel stops at the first and last entries
                        // instead of cycling.
                        somePicker.setWrapSelectorWheel(false);
                        somePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                            @Override
                            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                                onSelection(pickerIndex, newVal);
                            }
                        });
                        somePicker.setValue(defaultSelection.get(pickerIndex));
                        // Setting the value in code does not fire the change listener, so the
                        // default is recorded here. Without this, a user who taps OK without
                        // scrolling would get the placeholders.
                        onSelection(pickerIndex, defaultSelection.get(pickerIndex));

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.weight = 1;
                        // Only wheels after the first get a left margin, which spaces the columns
                        // apart without indenting the row.
                        if (pickerIndex != 0) {
                            params.setMargins(Utilities.getPixelsFromDP(10), 0, 0, 0);
                        }
                        pickersLayout.addView(somePicker, params);
                    }

                    alertDialogBuilder.setNegativeButton(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.onSelect(true, selectionTitles, selectionIndexes);
                        }
                    });
                    alertDialogBuilder.setPositiveButton(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.onSelect(false, selectionTitles, selectionIndexes);
                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Records the entry at position value in column index as that column's current result; value
     * comes from the wheel's 0-based range.
     */
    private void onSelection(int index, int value) {
        selectionIndexes.set(index, value);
        selectionTitles.set(index, data.get(index).get(value));
    }
}
