/*
 * Shows a modal dialog with a message, a countdown progress bar and a single cancel-booking entry,
 * then reports through a BoolBlock how it ended. showWithCompletionBlock builds and shows the
 * dialog, then starts a CountDownTimer that drains the bar once per second. The timer and the list
 * click share the alert and timer fields, and whichever fires first dismisses the dialog. A
 * timeout calls the block with false, tapping the entry calls it with true, and close stops both
 * without calling the block.
 */
package driver.insoftdev.androidpassenger.customViews;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.adapters.GenericPickerAdapter;
import driver.insoftdev.androidpassenger.interfaces.BoolBlock;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;

import java.util.ArrayList;

public class ADTimedView {
    /**
     * Set only by showWithCompletionBlock; before that, close finds these null and does nothing.
     */
    CountDownTimer timeToLiveTimer;
    /**
     * Serves both as the bar's maximum and as the countdown length in seconds.
     */
    Integer seconds;
    String title;
    AlertDialog alert;

    public ADTimedView(String description, Integer seconds){
        title = description;
        this.seconds = seconds;
    }

    /**
     * Shows the ad with timer
     * @param context
     * @param completionBlock
     */
    public void showWithCompletionBlock(Context context, final BoolBlock completionBlock) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The layout is inflated through the app's default activity rather than the passed
        // context, so that activity must be available when this runs.
        final View adLayout = AppSettings.getDefaultActivity().getLayoutInflater().inflate(R.layout.ad_timer_view_picker, null);
        TextView textView = (TextView)adLayout.findViewById(R.id.textView);
        ProgressBar progressBar = (ProgressBar) adLayout.findViewById(R.id.adJobProgressBar);

        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(Color.BLACK);

        // init progress bar
        progressBar.setMax(this.seconds);
        // The bar starts full and falls to zero: with seconds = 10 it starts at 10 of 10.
        progressBar.setProgress(this.seconds);

        textView.setText(title);
        builder.setView(adLayout);

        alert = builder.create();
        // The dialog is shown before the timer starts, so the tick and finish callbacks can find
        // the progress bar through alert.findViewById.
        alert.show();

        // setup the job timer, ticking every second
        timeToLiveTimer = new CountDownTimer(this.seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                final ProgressBar progressBar = (ProgressBar)alert.findViewById(R.id.adJobProgressBar);
                // update progress bar time
                progressBar.setProgress((int) millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                final ProgressBar progressBar = (ProgressBar)alert.findViewById(R.id.adJobProgressBar);
                // update progress bar time
                progressBar.setProgress(0);
                alert.dismiss();

                if (completionBlock != null) {
                    // false marks a timeout, as distinct from the user's tap below, which passes
                    // true.
                    completionBlock.onComplete(false);
                }
            }
        };

        timeToLiveTimer.start();

        // Locate the ListView in the dialog layout
        final ListView listview = (ListView) adLayout.findViewById(R.id.genericListView);

        // The list holds one entry, so any click in it means cancel booking, whatever the
        // position.
        final ArrayList<String> itemList = new ArrayList<String>() {
            {
                add(LocalizationManager.getLocalizedStringCapitalized(R.string.cancel_booking));
            }
        };

        GenericPickerAdapter adapter = new GenericPickerAdapter(context, itemList);

        // Binds the Adapter to the ListView
        listview.setAdapter(adapter);

        // Capture ListView item click
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // stop timer
                if (timeToLiveTimer != null) {
                    // Cancelling first keeps onFinish from firing later and calling the block a
                    // second time with false.
                    timeToLiveTimer.cancel();
                }
                // close dialog
                if (alert != null) {
                    alert.dismiss();
                }
                // fire completion block
                if (completionBlock != null) {
                    completionBlock.onComplete(true);
                }
            }
        });

        listview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false leaves key events unconsumed, so they pass on to the default
                // handling.
                return(false);
            }
        });
    }


    /**
     * Stops the countdown and dismisses the dialog without calling the completion block, so
     * callers that close it get no callback; before showing, both fields are null and nothing
     * happens.
     */
    public void close()
    {
        // stop timer
        if (timeToLiveTimer != null) {
            timeToLiveTimer.cancel();
        }

        // close dialog
        if (alert != null) {
            alert.dismiss();
        }
    }
}
