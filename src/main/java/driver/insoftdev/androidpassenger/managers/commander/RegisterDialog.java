/*
 * Serves as the base for the registration dialogs, holding the input fields in focus order plus a
 * shared progress dialog. Subclasses fill fields, and the focus helpers move to the next or
 * previous entry of that list. The date helper turns a field into a trigger for the app's date
 * selector, which writes the chosen date back and moves focus forward.
 */
package driver.insoftdev.androidpassenger.managers.commander;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RegisterDialog {
    protected ArrayList<EditText> fields;
    /**
     * Holds only the most recently shown progress dialog, which is the one stopLoadingAnimation
     * dismisses.
     */
    protected ProgressDialog progressDialog = null;

    /**
     * Runs on the default activity's UI thread; any failure while creating or showing the dialog
     * is ignored.
     */
    protected void showLoadingAnimation(final Context context, final String message) {
        AppSettings.getDefaultActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(message);
                    progressDialog.show();
                } catch (Exception ex) {
                }
            }
        });
    }

    protected void stopLoadingAnimation() {
        AppSettings.getDefaultActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If nothing has been shown yet, progressDialog is still null; the resulting
                    // exception is ignored.
                    progressDialog.dismiss();
                } catch (Exception ex) {
                }
            }
        });
    }

    protected void setFieldTextFromDate(EditText textField, AlertDialog associatedAlertDialog, Date theDate) {
        setFieldTextFromString(textField, associatedAlertDialog, Utilities.getNiceStringFromDate(theDate));
    }

    protected void setFieldTextFromString(EditText textField, AlertDialog associatedAlertDialog, String theText) {
        textField.setText(theText);

        // indexOf returns -1 for a field not in the list, which passes this test whenever the list
        // has entries, so focus then goes to the first field. The last field has no successor and
        // keeps focus.
        if (fields.indexOf(textField) < fields.size() - 1) {
            EditText nextTextField = fields.get(fields.indexOf(textField) + 1);
            nextTextField.requestFocus();
            // Forces the keyboard visible so typing can continue in the newly focused field.
            associatedAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    protected void setFocusOnPrevView(EditText textField, AlertDialog associatedAlertDialog) {
        // Holds only from the second field onward; for the first field, or one not in the list,
        // focus stays where it is.
        if (fields.indexOf(textField) - 1 >= 0) {
            EditText prevTextField = fields.get(fields.indexOf(textField) - 1);
            prevTextField.requestFocus();
            associatedAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    protected void setEditTextToDatePicker(final String title, final EditText editText, final AlertDialog alertDialog, final Context context, final MapCallback completion) {
        // With no input type the keyboard does not open for this field, which is filled only
        // through the date selector.
        editText.setInputType(InputType.TYPE_NULL);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    GlobalNotifier.displayDateSelector(title, new MapCallback() {
                        @Override
                        public void onComplete(String errorString, Map someResult) {
                            Calendar cal = Calendar.getInstance();
                            // Clearing first leaves hours, minutes and seconds at zero, so the
                            // date is midnight of the chosen day.
                            cal.clear();
                            cal.set(Calendar.DAY_OF_MONTH, (Integer) someResult.get("MapKeyDateDay"));
                            // The month value is stored as given, and Calendar months start at 0.
                            cal.set(Calendar.MONTH, (Integer) someResult.get("MapKeyDateMonth"));
                            cal.set(Calendar.YEAR, (Integer) someResult.get("MapKeyDateYear"));
                            Date someTime = cal.getTime();

                            Map newResult = new HashMap();
                            newResult.put("MapKeyDate", someTime);
                            // completion is notified before the text is set and focus moves on.
                            completion.onComplete(SQError.NoErr, newResult);

                            setFieldTextFromDate(editText, alertDialog, someTime);
                        }
                    }, new MapCallback() {
                        @Override
                        public void onComplete(String errorString, Map someResult) {
                            // When the selector is dismissed, focus returns to the previous field,
                            // so focusing this field again reopens the selector.
                            setFocusOnPrevView(editText, alertDialog);
                        }
                    }, context);
                }
            }
        });
    }
}
