/*
 * Builds a price bar pinned to the bottom of a caller-supplied RelativeLayout, showing the booking
 * price or why there is none, the journey duration and distance (or an add/remove return control
 * for shuttle bookings), and a book button. initComponents must run first: it creates every view,
 * puts the bar in its "failed" state and registers five NotificationCenter receivers. From then on
 * the receivers drive the display: a started price request shows a spinner, success shows price
 * and journey details, and failure or an incomplete booking goes through displayNoPrice, which
 * stores the message in currentPriceError for a tap on the price. The bar talks outward only by
 * posting notifications (book, add or remove return, will show, will hide). isHidden tracks the
 * slide state, and removeFormAnimated fades and slides the bar away, then unregisters the
 * receivers and detaches it.
 */
package driver.insoftdev.androidpassenger.customViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.managers.NotificationCenter;
import driver.insoftdev.androidpassenger.model.enums.UnitSystem;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import org.json.JSONObject;

//Displays fetching price and computed fetched price
public class PriceView {
    /**
     * Parent layout supplied by the caller; viewLayout is added to it in initComponents and
     * removed from it in removeFormAnimated.
     */
    RelativeLayout mainView;
    TextView priceLabel;
    TextView journeyDetailsLabel;
    public RelativeLayout viewLayout;
    ProgressBar progressBar;
    Button bookButton;
    ImageView journeyDetailsIcon;
    Context context;
    /**
     * Receivers are kept in fields so unregisterNotificationListeners can pass NotificationCenter
     * the same instances that setNotificationListeners registered.
     */
    BroadcastReceiver priceRequestFailedReceiver;
    BroadcastReceiver priceRequestStartedReceiver;
    BroadcastReceiver priceRequestSuccessReceiver;
    BroadcastReceiver routeIncompleteReceiver;
    BroadcastReceiver bookingIncompleteReceiver;
    /**
     * Both click listeners are created lazily by toggleShuttleMode and reused on every later
     * toggle.
     */
    View.OnClickListener journeyDetailsListener;
    View.OnClickListener addReturnBookingListener;

    /**
     * Computed once when the class loads and used as padding on all four sides of the bar.
     */
    static int inset = Utilities.getPixelsFromDP(10);

	/**
	 * Starts false even though the bar is created transparent and unshifted, so the first
	 * showViewAnimated only restores alpha and runs no slide.
	 */
	public boolean isHidden = false;
    boolean didSetToVisible = false;
    /**
     * SQError.NoErr means there is no error to report; tapping priceLabel shows this text only
     * when it differs from NoErr.
     */
    String currentPriceError = SQError.NoErr;

    //Initialize components
    public void initComponents(RelativeLayout mainView, Context context) {
        this.mainView = mainView;
        this.context = context;

        viewLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        // The bar spans the full width of mainView and sits on its bottom edge, which is why hiding
        // slides it down by its own height.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
        viewLayout.setPadding(inset, inset, inset, inset);
        // Generated IDs let the sibling rules below (RIGHT_OF, LEFT_OF) and outside callers
        // through getId refer to these views.
        viewLayout.setId(Utilities.getNextViewID());
        mainView.addView(viewLayout,params);

        bookButton = new Button(context);
        bookButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFormTextSize());
        bookButton.setGravity(Gravity.CENTER);
        bookButton.setTypeface(ColorManager.appFont_bold, Typeface.BOLD);
        bookButton.setId(Utilities.getNextViewID());
        bookButton.setPadding(Utilities.getPixelsFromDP(10),Utilities.getPixelsFromDP(5),Utilities.getPixelsFromDP(10),Utilities.getPixelsFromDP(5));
        ColorManager.setColorForButton(bookButton,ColorManager.controlsColor);
        RelativeLayout.LayoutParams bookButton_params = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The button is the anchor of the row: priceLabel sits to its right and
        // journeyDetailsLabel to its left.
        bookButton_params.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);

        //priceLabel initialization
        priceLabel = new TextView(context);
        priceLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFormTextSize());
        priceLabel.setGravity(Gravity.CENTER);
        priceLabel.setTypeface(ColorManager.appFont_bold, Typeface.BOLD);
        priceLabel.setTextColor(Color.parseColor(ColorManager.textColor));
        priceLabel.setId(Utilities.getNextViewID());
        RelativeLayout.LayoutParams priceLabel_params = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        priceLabel_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
        // With ALIGN_PARENT_RIGHT as well, priceLabel fills the space between the button's right
        // edge and the bar's right edge.
        priceLabel_params.addRule(RelativeLayout.RIGHT_OF,bookButton.getId());
        priceLabel_params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);

        //progressBar for showing loading animation
        progressBar = new ProgressBar(context,null,android.R.attr.progressBarStyle);
        progressBar.setId(Utilities.getNextViewID());
        progressBar.setVisibility(View.INVISIBLE);
        // Square spinner sized from the form text size, e.g. a size of 16 passes 26 to
        // getPixelsFromDP. It is centered exactly where bookButton sits, because the two swap
        // visibility while a price loads.
        RelativeLayout.LayoutParams progressBar_params = new RelativeLayout.LayoutParams(Utilities.getPixelsFromDP(AppSettings.getFormTextSize() + 10),Utilities.getPixelsFromDP(AppSettings.getFormTextSize() + 10));
        progressBar_params.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
        //prepare journeyDetailsIcon initialization
        journeyDetailsIcon = new ImageView(context);
        journeyDetailsIcon.setImageResource(R.drawable.timer_icon);
        journeyDetailsIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        ColorManager.setColorForImageView(journeyDetailsIcon,ColorManager.controlsColor);
        journeyDetailsIcon.setId(Utilities.getNextViewID());
        int imageSize;
        // Tablets get a 45 dp icon and phones a 32 dp one; the icon is square and stretched with
        // FIT_XY.
        if (AppSettings.isTablet) {
            imageSize = Utilities.getPixelsFromDP(45);
        } else {
            imageSize = Utilities.getPixelsFromDP(32);
        }
        RelativeLayout.LayoutParams journeyDetailsIcon_params = new RelativeLayout.LayoutParams(imageSize,imageSize);
        journeyDetailsIcon_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
        journeyDetailsIcon_params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);

        //prepare journeyDetailsLabel initialization
        journeyDetailsLabel = new TextView(context);
        journeyDetailsLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFormTextSize());
        journeyDetailsLabel.setGravity(Gravity.CENTER);
        journeyDetailsLabel.setTypeface(ColorManager.appFont_bold, Typeface.BOLD);
        journeyDetailsLabel.setTextColor(Color.parseColor(ColorManager.textColor));
        journeyDetailsLabel.setId(Utilities.getNextViewID());
        RelativeLayout.LayoutParams journeyDetailsLabel_params = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        journeyDetailsLabel_params.addRule(RelativeLayout.RIGHT_OF, journeyDetailsIcon.getId());
        // The label is bounded by the icon on the left and the button on the right, so long text
        // wraps instead of overlapping either.
        journeyDetailsLabel_params.addRule(RelativeLayout.LEFT_OF, bookButton.getId());
        journeyDetailsLabel_params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        //Add subviews
        viewLayout.addView(priceLabel,priceLabel_params);
        viewLayout.addView(bookButton,bookButton_params);
        viewLayout.addView(journeyDetailsIcon,journeyDetailsIcon_params);
        viewLayout.addView(journeyDetailsLabel,journeyDetailsLabel_params);
        // RelativeLayout draws children in the order they were added, so the progress bar, added
        // last, sits above the button it replaces while loading.
        viewLayout.addView(progressBar,progressBar_params);

        viewLayout.setBackgroundColor(Color.parseColor(ColorManager.backgroundColor));
        // 216 of 255 leaves the background about 85% opaque, letting the content under the bar
        // show through slightly.
        viewLayout.getBackground().setAlpha(216);
        bookButton.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.book));
        // displayNoPrice calls showViewAnimated, which sets the alpha to 1, so the next line has
        // to come after it to keep the bar transparent until the first real show.
        displayNoPrice(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.complete_all_required_fields), LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.failed));
        viewLayout.setAlpha(0f);

        // Receivers are live from here on, so any later price notification updates these views.
        setNotificationListeners();

        //by default view is for simple booking
        toggleShuttleMode(false);
        priceLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				//show why price could not be computed if there is an error
                if (!currentPriceError.equals(SQError.NoErr)) {
                    GlobalNotifier.displayUserMessage(currentPriceError);
                }
            }
        });
        bookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled while loading and after any failure, so this post only
                // happens after a successful price.
                NotificationCenter.postNotification(NotificationCenter.CSPriceViewRequestedBook);
            }
        });
    }

    /**
     * Returns the bar's own ID so the caller can place other views relative to the bar.
     */
    public int getId() {
        return viewLayout.getId();
    }

    //Register for notifications
    public void setNotificationListeners() {
        priceRequestStartedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Order matters: make the bar visible, swap the button for the spinner and
                // "fetching price", then reset the journey area to its placeholder or shuttle
                // control.
                showViewAnimated(true);
                displayLoadingAnimation();
                displayNoJourneyInformation();
            }
        };

        priceRequestFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A null message leaves currentPriceError and the label colour as they were; only
                // the "failed" title changes.
                String responseMessage = intent.getStringExtra("message");
                displayNoPrice(responseMessage,LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.failed));
                displayNoJourneyInformation();
            }
        };

        priceRequestSuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String responseMessage = intent.getStringExtra("message");
                JSONObject responseObj = null;
                // A missing or malformed message leaves responseObj null. displayBookingPrice then
                // returns without changing the price, and displayBookingInformation before the
                // duration and distance.
                try {
                    responseObj = new JSONObject(responseMessage);
                } catch (Exception e) {

                }
                // Price first, then journey details; the second call can re-toggle shuttle mode
                // from BookingManager's own flag after the first set it from the response.
                displayBookingPrice(responseObj);
                displayBookingInformation(responseObj);

            }
        };

        routeIncompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String errorMessage = intent.getStringExtra("message");
                try {
                    new JSONObject(errorMessage);
                } catch (Exception e) {

                }
                // Same as a failure but titled "incomplete"; the raw message string, not the
                // parsed object, becomes the stored error.
                displayNoPrice(errorMessage,LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.incomplete));
            }
        };

        bookingIncompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String errorMessage = intent.getStringExtra("message");
                try {
                    new JSONObject(errorMessage);
                } catch (Exception e) {

                }
                // A missing or empty message becomes the localized booking_incomplete text, so
                // this path always records an error for the price tap.
                if (errorMessage == null || errorMessage.equals("")) {
                    errorMessage = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.booking_incomplete);
                }
                displayNoPrice(errorMessage,LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.incomplete));
            }
        };

        // Started, failed, success, route incomplete and booking incomplete each have their own
        // receiver.
        NotificationCenter.registerReceiver(priceRequestStartedReceiver, NotificationCenter.CSBookingManagerStartedPriceRequest);
        NotificationCenter.registerReceiver(priceRequestFailedReceiver, NotificationCenter.CSBookingManagerFinishedComputingPriceFail);
        NotificationCenter.registerReceiver(priceRequestSuccessReceiver, NotificationCenter.CSBookingManagerFinishedComputingPriceOk);
        NotificationCenter.registerReceiver(routeIncompleteReceiver, NotificationCenter.CSBookingManagerRouteIncomplete);
        NotificationCenter.registerReceiver(bookingIncompleteReceiver, NotificationCenter.CSBookingManagerBookingIncomplete);
    }

    /**
     * Called from removeFormAnimated once the exit animation's timer finishes.
     */
    public void unregisterNotificationListeners() {
        NotificationCenter.unregisterReceiver(priceRequestStartedReceiver);
        NotificationCenter.unregisterReceiver(priceRequestFailedReceiver);
        NotificationCenter.unregisterReceiver(priceRequestSuccessReceiver);
        NotificationCenter.unregisterReceiver(routeIncompleteReceiver);
        NotificationCenter.unregisterReceiver(bookingIncompleteReceiver);
    }

    /**
     * Puts the bar into its no-price state: the title goes on priceLabel, and a non-null message
     * turns the label to the controls colour and is kept for the tap handler. It then resets the
     * journey area, hides the spinner, disables booking and shows the bar.
     */
    private void displayNoPrice(String errorMessage, String errorTitle) {
        priceLabel.setText(errorTitle);
        if (errorMessage != null) {
            priceLabel.setTextColor(Color.parseColor(ColorManager.controlsColor));
            currentPriceError = errorMessage;
        }
        displayNoJourneyInformation();
        removeLoadingAnimation();
        disableBookButton();
        showViewAnimated(true);
    }

    /**
     * A null object returns before anything changes, so the spinner keeps running, the button
     * stays disabled and only displayBookingInformation runs for that response.
     */
    private void displayBookingPrice(JSONObject bookingDetails) {
        if (bookingDetails == null) {
            return;
        }
        currentPriceError = SQError.NoErr;
        // optBoolean returns false when the key is missing, so a response without these flags is
        // treated as a normal, non-shuttle booking.
        boolean isTaxiRegimeBooking = bookingDetails.optBoolean("isTaxiRegimeBooking");
        boolean isShuttleTransport = bookingDetails.optBoolean("isShuttleTransport");
        if (isTaxiRegimeBooking) {
            setDisplayPriceTaxiRegime();
        } else {
            // optString returns an empty string for a missing key, and that empty string is what
            // reaches formatPrice and the payment name lookup.
            String bookingPrice = bookingDetails.optString("price");
            String paymentMethod = bookingDetails.optString("paymentMethod");
            setDisplayPrice(bookingPrice, paymentMethod);
        }
        if (isShuttleTransport) {
            toggleShuttleMode(true);
        } else {
            toggleShuttleMode(false);
        }
        showViewAnimated(true);
        removeLoadingAnimation();
        enableBookButton();
    }

    private void setDisplayPrice(String price, String paymentMethod) {
        priceLabel.setTextColor(Color.parseColor(ColorManager.textColor));
        // Two lines: the formatted amount, then the payment method's display name from the payment
        // manager.
        priceLabel.setText(Utilities.formatPrice(price) + "\n" + BookingManager.getPaymentManager().getFriendlyPaymentNameFor(paymentMethod));
        bookButton.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.book));
    }

    private void setDisplayPriceTaxiRegime() {
        priceLabel.setTextColor(Color.parseColor(ColorManager.textColor));
        // A taxi-regime booking shows the localized dropoff text prefixed with "@" instead of an
        // amount.
        priceLabel.setText("@" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.dropoff));
        bookButton.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.book));
    }

    /**
     * Shuttle bookings get the add/remove return control; otherwise two dashed lines stand in for
     * the two-line duration and distance text.
     */
    private void displayNoJourneyInformation() {
        showViewAnimated(true);
        if (BookingManager.getInstance().bookingObj.isShuttleTransport) {
            //display return bookings...
            toggleShuttleMode(true);
            return;
        } else {
            toggleShuttleMode(false);
        }
        journeyDetailsLabel.setText(" - \n - ");
    }

    /**
     * The shuttle check comes before the null check, so even an unparseable response leaves the
     * journey area in the correct mode.
     */
    private void displayBookingInformation(JSONObject bookingDetails) {
        if (BookingManager.getInstance().bookingObj.isShuttleTransport) {
            toggleShuttleMode(true);
            return;
        } else {
            toggleShuttleMode(false);
        }
        if (bookingDetails == null) {
            return;
        }
        // Missing keys default to "0", so the duration shows zero seconds and the distance "0.00".
        String timeString = bookingDetails.optString("duration","0");
        String calendaristicDuration = Utilities.getCalendaristicDurationFromSeconds(timeString);
        String stringDistance = bookingDetails.optString("distance","0");
        double distance = 0;
        // A distance that does not parse stays 0 and is shown as "0.00".
        try {
            distance = Double.parseDouble(stringDistance);
        } catch (Exception e) {

        }
        String formattedDistance;
        // Distance is treated as metres: 12345 becomes 12.345 km, shown as "12.35"; imperial
        // multiplies by miles per metre, 12345 × 0.00062137 ≈ 7.67. String.format uses the default
        // locale, so the decimal separator may be a comma.
        if (AppSettings.getInstance().CSUnitSystem == UnitSystem.UnitSystemMetric) {
            //metric units system
            double distanceInKms = distance / 1000;
            formattedDistance = String.format("%.2f", distanceInKms);
        } else {
            //imperial units system
            double distanceInMiles = distance * 0.00062137;
            formattedDistance = String.format("%.2f", distanceInMiles);
        }
        // The unit symbol from AppSettings goes straight after the number with no space, on a
        // second line below the duration.
        calendaristicDuration =  calendaristicDuration + "\n" + formattedDistance + AppSettings.getInstance().CSUnitOfMeasureSymbol;

        journeyDetailsLabel.setText(calendaristicDuration);
    }

    /**
     * Switches the icon, label colour, label text and click target between the shuttle return
     * control and the journey info hint; both the icon and the label get the same listener.
     */
    private void toggleShuttleMode(Boolean isEnabled) {
        if (isEnabled) {
            if (addReturnBookingListener == null) {
                addReturnBookingListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleReturnBooking();
                    }
                };
            }
            journeyDetailsIcon.setImageResource(R.drawable.return_arrow);
            ColorManager.setColorForImageView(journeyDetailsIcon, ColorManager.controlsColor);
            journeyDetailsLabel.setTextColor(Color.parseColor(ColorManager.controlsColor));
            // The add/remove wording reflects hasReturnBooking at the moment of the call; it only
            // changes when something calls this method again.
            if (BookingManager.getInstance().hasReturnBooking) {
                journeyDetailsLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.remove) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.return_word));
            } else {
                journeyDetailsLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.add) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.return_word));
            }
            journeyDetailsIcon.setOnClickListener(addReturnBookingListener);
            journeyDetailsLabel.setOnClickListener(addReturnBookingListener);
        } else {
            if (journeyDetailsListener == null) {
                journeyDetailsListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showJourneyIconInfo();
                    }
                };
            }
            journeyDetailsIcon.setImageResource(R.drawable.timer_icon);
            ColorManager.setColorForImageView(journeyDetailsIcon, ColorManager.controlsColor);
            journeyDetailsLabel.setTextColor(Color.parseColor(ColorManager.textColor));
            // Non-shuttle mode empties the label, so callers set the dashes or the real duration
            // and distance after toggling, never before.
            journeyDetailsLabel.setText("");
            journeyDetailsIcon.setOnClickListener(journeyDetailsListener);
            journeyDetailsLabel.setOnClickListener(journeyDetailsListener);

        }


    }

    private void showJourneyIconInfo() {
        GlobalNotifier.displayInfoMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.journey_distance_and_duration));
    }

    /**
     * Posts add or remove according to the same flag the label wording was built from, so the
     * action matches the text shown.
     */
    private void toggleReturnBooking() {
        if (!BookingManager.getInstance().hasReturnBooking) {
            NotificationCenter.postNotification(NotificationCenter.CSPriceViewAddReturn);
        } else {
            NotificationCenter.postNotification(NotificationCenter.CSPriceViewRemoveReturn);
        }
    }

    //hide view animated
    public void hideViewAnimated(boolean isAnimated) {
        hideViewAnimated(isAnimated, false);
    }

    /**
     * isForced repeats the slide when isHidden is already true, for example to pick up a changed
     * height. Without animation the duration is 1 ms, so the move is effectively instant; it
     * slides by the current height, so before layout (height 0) the bar does not move.
     */
    public void hideViewAnimated(boolean isAnimated, boolean isForced) {
        if (!isHidden || isForced) {
            isHidden = true;
            int animDuration = 1;
            if (isAnimated) {
                animDuration = AppSettings.viewsAnimationDuration;
            }
            viewLayout.animate().translationY(viewLayout.getHeight()).setDuration(animDuration);
            NotificationCenter.postNotification(NotificationCenter.CSPriceViewWillHide);
        }
    }

    //Show view animated
    public void showViewAnimated(boolean isAnimated) {

        // While didSetToVisible is false, every call restores full opacity, undoing the alpha of 0
        // set at creation.
        if (!didSetToVisible) {
            viewLayout.setAlpha(1);
        }

        // Showing is refused while BookingManager is posting; isHidden stays true, so a later call
        // can still slide the bar back in.
        if (isHidden && !BookingManager.getInstance().postingInProgress) {
            isHidden = false;
            int animDuration = 1;
            if (isAnimated) {
                animDuration = AppSettings.viewsAnimationDuration;
            }
            viewLayout.animate().translationY(0).setDuration(animDuration);
            NotificationCenter.postNotification(NotificationCenter.CSPriceViewWillShow);
        }
    }

    //Hide view and disable
    public void hideAndDisable() {
        hideViewAnimated(true);
        viewLayout.setEnabled(false);
    }

    //show and enable
    public void showAndEnable() {
        showViewAnimated(true);
        viewLayout.setEnabled(true);
    }

    //disable book button
    private void disableBookButton() {
        if (bookButton != null) {
            bookButton.setAlpha(0.5f);
            bookButton.setEnabled(false);
        }
    }

    //enable book button
    private void enableBookButton() {
        if (bookButton != null) {
            bookButton.setAlpha(1);
            bookButton.setEnabled(true);
        }
    }

    //show loading animation
    private void displayLoadingAnimation() {
        bookButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        priceLabel.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.fetching) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.price));
        currentPriceError = SQError.NoErr;
        priceLabel.setTextColor(Color.parseColor(ColorManager.textColor));
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(ColorManager.controlsColor), PorterDuff.Mode.MULTIPLY);
        disableBookButton();
    }

    //remove loading animation
    private void removeLoadingAnimation() {
        bookButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    //Remove view animated
    public void removeFormAnimated() {
        isHidden = true;
        int animInterval = AppSettings.viewsAnimationDuration;
        AlphaAnimation anim = new AlphaAnimation(1,0);
        anim.setDuration(250);
        anim.setFillAfter(true);
        viewLayout.startAnimation(anim);
        int yOffset = viewLayout.getHeight();
        viewLayout.animate().translationY(yOffset).setDuration(animInterval);
        new CountDownTimer(animInterval,animInterval) {
            public void onTick(long millisUntilFinished) {

            }

            // Receivers stay registered until this runs, so a notification arriving during the
            // exit animation still updates the bar. Clearing the kept fade before removeView
            // releases the animation from the detached view.
            public void onFinish() {
                unregisterNotificationListeners();
                viewLayout.clearAnimation();
                mainView.removeView(viewLayout);
            }
        }.start();
    }
}
