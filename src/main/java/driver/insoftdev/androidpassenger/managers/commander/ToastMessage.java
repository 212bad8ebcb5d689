/*
 * Shows a short status banner at the top of the screen, styled by message type with a title and
 * icon from the custom toast layout. If that layout cannot be built, it falls back to a plain text
 * toast. The work is posted to the default activity's UI thread, and a countdown timer re-shows
 * the toast every second before cancelling it. The completion callback is notified right after the
 * toast is first shown, not when it disappears.
 */
package driver.insoftdev.androidpassenger.managers.commander;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

public class ToastMessage implements UIMessage {
    /**
     * Compared against the three constants below; any other value gets the info title and icon.
     */
    int messageType;
    public static final int MESSAGE_WARNING = 0;
    public static final int MESSAGE_INFO = 1;
    public static final int MESSAGE_SUCCESS = 2;
    /**
     * Shared by all instances; it sets the timer window in display, not the Toast's own duration.
     */
    public static int TOAST_MESSAGE_DURATION = 2000;
    /**
     * Passed straight to Toast.setDuration, so it expects Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    int theDuration = Toast.LENGTH_LONG;
    String theMessage;

    public ToastMessage(String aMessage, int aMessageType) {
        theMessage = aMessage;
        messageType = aMessageType;
    }

    public ToastMessage(String aMessage, int aMessageType, int theDuration) {
        theMessage = aMessage;
        this.theDuration = theDuration;
        messageType = aMessageType;
    }

    public void display(final Context context, final MapCallback completion) {
        // Without a default activity nothing is shown and completion is never called.
        if (AppSettings.getDefaultActivity() != null) {
            AppSettings.getDefaultActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast toast = null;
                        try {
                            // Casting context to Activity throws for any other kind of context,
                            // which sends control to the plain toast fallback below.
                            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                            View layout = inflater.inflate(R.layout.custom_toast_layout, (ViewGroup) ((Activity) context).findViewById(R.id.custom_toast_root));

                            TextView text = (TextView) layout.findViewById(R.id.notificationMessageTextView);
                            TextView title = (TextView) layout.findViewById(R.id.notificationTitleTextView);
                            View fakeBackground = layout.findViewById(R.id.fakeBackground);
                            ImageView icon = (ImageView) layout.findViewById(R.id.notificationIcon);

                            //rounded corners for transparent view
                            GradientDrawable gd = new GradientDrawable();
                            gd.setCornerRadius(6);
                            gd.setColor(Color.BLACK);
                            fakeBackground.setBackground(gd);
                            // An alpha of 204 out of 255 leaves the black backing about 80 percent
                            // opaque, so the screen shows through faintly.
                            fakeBackground.getBackground().setAlpha(204);

                            switch (messageType) {
                                case MESSAGE_WARNING:
                                    title.setText(LocalizationManager.getLocalizedStringCapitalized(R.string.warning));
                                    icon.setImageResource(R.drawable.warning_icon);
                                    break;
                                case MESSAGE_SUCCESS:
                                    title.setText(LocalizationManager.getLocalizedStringCapitalized(R.string.success));
                                    icon.setImageResource(R.drawable.succes_icon);
                                    break;
                                default:
                                    title.setText(LocalizationManager.getLocalizedStringCapitalized(R.string.info));
                                    icon.setImageResource(R.drawable.info_icon);
                                    break;
                            }
                            title.setTypeface(null, Typeface.BOLD);
                            title.setTextColor(Color.WHITE);
                            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                            text.setText(theMessage);
                            text.setTextColor(Color.WHITE);
                            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                            toast = new Toast(context);
                            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                            toast.setView(layout);
                            toast.setDuration(theDuration);
                        } catch (Exception ex) {
                            //try non custom layout
                            toast = Toast.makeText(context, theMessage, theDuration);
                            // On tablets the fallback toast keeps the system's default position.
                            if (!AppSettings.isTablet) {
                                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                            }
                        }

                        final Toast finalToast = toast;
                        if (finalToast != null) {
                            //keep showing the toast every second until the timer ends
                            new CountDownTimer(TOAST_MESSAGE_DURATION < 2000 ? TOAST_MESSAGE_DURATION - 1000 : 2000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                    finalToast.show();
                                }

                                public void onFinish() {
                                    // Cancelling at the end hides the toast even if its system
                                    // duration would have kept it up longer.
                                    finalToast.cancel();
                                }
                            }.start();

                            finalToast.show();
                        }

                        if (completion != null) {
                            // Also reached when only the fallback toast was made; an error is
                            // reported only for exceptions outside the inner try.
                            completion.onComplete(SQError.NoErr, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (completion != null) {
                            // The exception's localized message is passed as the error string.
                            completion.onComplete(e.getLocalizedMessage(), null);
                        }
                    }
                }
            });
        }
    }
}
