/*
 * Runs the passenger app's main map screen. When no displayed map is configured it sends the user
 * to LoginActivity; otherwise it builds one RelativeLayout holding the map, a left column of menu
 * buttons, the price view, the booking form, a quick actions button and a nearby-drivers label.
 * NotificationCenter broadcasts drive the screen: a book request from the price view starts
 * postBooking, which chains the rule lookup, payment details, payment method choice, price
 * confirmation, posting and payment before a success dialog or a cancellation. Tracking
 * notifications swap the booking views for a tracking button and a driver panel, and resetView
 * rebuilds them. A bound ApplicationService supplies the location client and the socket
 * connection.
 */
package driver.insoftdev.androidpassenger;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.gson.Gson;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import driver.insoftdev.androidpassenger.customViews.ADTimedView;
import driver.insoftdev.androidpassenger.customViews.BookingFormView;
import driver.insoftdev.androidpassenger.customViews.DriverProfileTracking;
import driver.insoftdev.androidpassenger.customViews.PriceView;
import driver.insoftdev.androidpassenger.fragments.BookingADConfirmationDialogFragment;
import driver.insoftdev.androidpassenger.fragments.BookingShortDetailsView;
import driver.insoftdev.androidpassenger.fragments.ContactDialogFragment;
import driver.insoftdev.androidpassenger.fragments.HistoryDialogFragment;
import driver.insoftdev.androidpassenger.fragments.MyProfileDialogFragment;
import driver.insoftdev.androidpassenger.fragments.ReferralDialogFragment;
import driver.insoftdev.androidpassenger.fragments.SimpleWebViewDialogFragment;
import driver.insoftdev.androidpassenger.fragments.VouchersDialogFragment;
import driver.insoftdev.androidpassenger.interfaces.ADRuleBlock;
import driver.insoftdev.androidpassenger.interfaces.BookingConfirmedCallback;
import driver.insoftdev.androidpassenger.interfaces.BoolBlock;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.interfaces.PaymentMethodCallback;
import driver.insoftdev.androidpassenger.interfaces.StringCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.ApplicationService;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.managers.NotificationCenter;
import driver.insoftdev.androidpassenger.managers.PaymentManager;
import driver.insoftdev.androidpassenger.managers.PaymentMethod;
import driver.insoftdev.androidpassenger.managers.SNotificationManager;
import driver.insoftdev.androidpassenger.managers.mapmanager.MapManager;
import driver.insoftdev.androidpassenger.managers.mapmanager.TrackingManager;
import driver.insoftdev.androidpassenger.model.Driver;
import driver.insoftdev.androidpassenger.model.NotificationTemplate;
import driver.insoftdev.androidpassenger.model.booking.ADRule;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.enums.CSBookingStatus;
import driver.insoftdev.androidpassenger.model.enums.CSPaymentMethod;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.Map;

/**
 * Implementing PaymentMethodNonceCreatedListener lets Braintree hand a nonce straight to this
 * activity. That route ends in the same PaymentManager.braintreeActivityFinished call as the
 * activity result route, so PaymentManager sees one kind of completion either way.
 */
public class MenuActivity extends FragmentActivity implements PaymentMethodNonceCreatedListener {

    /**
     * The booking form, price view and quick actions button are set to null by enterTrackingMode
     * and rebuilt by resetView. Code that runs while tracking is on must check for null before
     * touching them.
     */
    BookingFormView bookingForm;
    PriceView bookingPriceView;
    /**
     * Panel with the tracked driver's profile. It is created only after the driver profile fetch
     * in enterTrackingMode returns an object, and resetView removes it and sets it to null.
     */
    DriverProfileTracking driverProfileTracking;
    /**
     * These flags are static, so every instance of the activity shares them. onWindowFocusChanged
     * writes isWindowFocused and clears isBackPressed.
     */
    public static boolean isWindowFocused = false;
    public static boolean isAppWentToBg = false;
    public static boolean isBackPressed = false;

    /**
     * Created by addTrackingButton only when tracking starts, and removed and set to null by
     * resetView. A null value means the button is not on screen.
     */
    ImageView trackButton;
    /**
     * Ordered column of left-edge buttons. addMenuButton places each new button below the current
     * last one, and toggleMenuButtons moves all of them together.
     */
    ArrayList<ImageView> menuButtons = new ArrayList<ImageView>();

    /**
     * The receivers are kept in fields so that onDestroy can unregister the same instances that
     * initNotificationListeners registered.
     */
    private BroadcastReceiver mapDragStarted;
    private BroadcastReceiver mapDragEnded;
    private BroadcastReceiver newLocation;
    private BroadcastReceiver logoutReceiver;
    private BroadcastReceiver postBooking;
    private BroadcastReceiver progressUpdate;
    private BroadcastReceiver priceViewWillShow;
    private BroadcastReceiver priceViewWillHide;
    private BroadcastReceiver priceViewAddReturn;
    private BroadcastReceiver priceViewRemoveReturn;
    private BroadcastReceiver trackingStarted;
    private BroadcastReceiver trackingStopped;
    /**
     * A single dialog is shared by the loading animation, the progress-update receiver and the
     * posting flow's status messages. It is created only in onCreate's normal branch, which is why
     * its users check for null.
     */
    private ProgressDialog progressDialog;

    public static boolean isCheckIn;
    RelativeLayout mainView;
    TextView quickActionsButton;
    TextView nearbyDriverView;
    /**
     * Direction codes for toggleMenuButtons. Any other value leaves the buttons where they are.
     */
    private static int UP = 1;
    private static int DOWN = 2;
    static int testPosition = 5000;

    /**
     * Stays null until onServiceConnected supplies the instance. mBound records whether a binding
     * is held so that binding and unbinding are not repeated.
     */
    ApplicationService applicationService;
    boolean mBound = false;

    /**
     * Android calls onServiceDisconnected only when the connection is lost unexpectedly, not after
     * unbindService, so stopApplicationService resets mBound itself.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to ApplicationService, cast the IBinder and get the ApplicationService instance
            ApplicationService.LocalBinder binder = (ApplicationService.LocalBinder) service;
            applicationService = binder.getService();
            // mBound is set before startApplicationService runs, so a later bindService call made
            // while the service work is starting does not bind a second time.
            mBound = true;

            // Service work starts only once the instance exists. Calling startApplicationService
            // before this point would do nothing, because applicationService is still null.
            startApplicationService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };

    /**
     * The single Intent argument resolves to this no-argument helper, while the three-argument
     * call inside resolves to Context.bindService. The mBound guard stops a second binding while
     * one is held. BIND_AUTO_CREATE creates the service if it is not already running.
     */
    private void bindService() {
        if (!mBound) {
            Intent intent = new Intent(this, ApplicationService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Does nothing until the service is connected. The location client starts at once, and the
     * socket waits for the template fetch below to complete.
     */
    public void startApplicationService() {
        if (applicationService != null) {
            applicationService.startLocationClient();

            // Notification templates are loaded before the socket connection starts
            SNotificationManager.getInstance().getNotificationTemplates(new SQResult() {
                @Override
                public void onComplete() {
                    applicationService.startSocketIO();
                }
            });
        }
    }

    /**
     * Called from the logout receiver. The location client and the socket are stopped before the
     * binding is released, while the service instance is still reachable.
     */
    public void stopApplicationService() {

        if (applicationService != null) {
            applicationService.stopLocationClient();
            applicationService.stopSocketIO();
        }

        if (mBound) {
            // unbindService throws IllegalArgumentException when the connection is not registered.
            // Ignoring it lets logout continue to the login screen in that case.
            try {
                unbindService(mConnection);
            } catch (Exception e) {

            }
            // Reset here as well so that onDestroy's mBound check does not unbind a second time.
            mBound = false;
        }
    }
    /**
     * Stays false until the first onWindowFocusChanged call, which hides the price view once. The
     * logout receiver sets it back to false.
     */
    private boolean didInit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null displayed map means the app settings are not loaded. The activity then goes to
        // LoginActivity with CLEAR_TOP and NEW_TASK and finishes without building any views,
        // receivers or binding, so those fields stay null.
        if (AppSettings.getInstance().CSDisplayedMap == null) {
            Intent newIntent = new Intent(MenuActivity.this, LoginActivity.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(newIntent);
            finish();
        } else {
            // Other parts of the app, such as GlobalNotifier popups and calls that use
            // getDefaultContext, reach the screen through these statics. onResume sets them again.
            AppSettings.setDefaultContext(this);
            AppSettings.setDefaultActivity(this);

            mainView = new RelativeLayout(this);
            RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mainView.setBackgroundColor(Color.WHITE);

            progressDialog = new ProgressDialog(this);
            MapManager.getInstance();
            // The map manager receives mainView as the container it works with. This happens
            // before setContentView and before the other views are added.
            MapManager.initMapManager(AppSettings.getInstance().CSDisplayedMap, savedInstanceState, this, mainView);

            // Must come before initNotificationListeners. updateUIColors, called at its end, reads
            // the first child of android.R.id.content, and that child is mainView only once it has
            // been set as the content view.
            setContentView(mainView, mainLayoutParams);

            // The UI is built before the receivers are registered, so a notification that arrives
            // later finds bookingForm and the other views in place.
            addUIElements();

            initNotificationListeners();

            // Binding comes last. Its connection callback then starts the location client and the
            // socket.
            bindService();
        }
    }

    /**
     * Routes each payment screen's result to PaymentManager by request code: Braintree drop-in,
     * PayPal and card.io. Results with any other request code are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == PaymentManager.ACTIVITY_REQUEST_BRAINTREE) {
            // The defaults are an empty nonce and NoErr. Any result other than RESULT_OK keeps the
            // empty nonce and replaces the error with a fixed message, so the callback always
            // receives exactly one of the two.
            String nonce = "";
            String errorString = SQError.NoErr;
            if (resultCode == RESULT_OK) {
                PaymentMethodNonce paymentMethodNonce = data.getParcelableExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE");
                nonce = paymentMethodNonce.getNonce();
            }
            else {
                errorString = "Couldn't get payment details";
            }

            PaymentManager.braintreeActivityFinished(nonce, errorString);
        } else if (requestCode == PaymentManager.ACTIVITY_REQUEST_PAYPAL) {
            // OK passes the confirmation with NoErr, and cancellation and code 2 each pass null
            // with a message. A result code outside these three makes no PaymentManager call.
            if (resultCode == RESULT_OK) {
                PaymentConfirmation confirm = data.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
                PaymentManager.paypalActivityFinised(confirm, SQError.NoErr);
            } else if (resultCode == RESULT_CANCELED) {
                PaymentManager.paypalActivityFinised(null, "You canceled the payment process");
            } else if (resultCode == 2) {
                // PayPal reports invalid payment extras with result code 2
                PaymentManager.paypalActivityFinised(null, "Invalid payment details");
            }
        } else if (requestCode == PaymentManager.ACTIVITY_REQUEST_CARD_IO) {
            // cardIOActivityFinised is always called. It receives null when no data came back or
            // the scan-result extra is absent.
            CreditCard scanResult = null;
            if (data != null && data.hasExtra("io.card.payment.scanResult")) {
                scanResult = data.getParcelableExtra("io.card.payment.scanResult");
            }
            PaymentManager.cardIOActivityFinised(scanResult);
        }
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        // Delivers the nonce through the same success call as the RESULT_OK branch of
        // onActivityResult.
        PaymentManager.braintreeActivityFinished(paymentMethodNonce.getNonce(), SQError.NoErr);
    }

    /**
     * The order matters. The main menu button comes first so it heads the menu column. The price
     * view must exist before the form, which uses its layout as bottomOffsetView. The quick
     * actions button is positioned ABOVE the form's linear layout id, so the form must come before
     * it.
     */
    public void addUIElements() {

        addMainMenuButton();
        addPriceView();
        addBookingForm();
        addQuickActionsButton();
        addNearbyDriversView();
    }

    /**
     * Builds a transparent bold text button, 100 by 25 dp, aligned to the right edge just above
     * the booking form with 4 dp right and bottom margins.
     */
    private void addQuickActionsButton() {
        quickActionsButton = new TextView(this);
        quickActionsButton.setText(LocalizationManager.getLocalizedString(R.string.plus_details));
        quickActionsButton.setSingleLine();
        quickActionsButton.setTextColor(Color.parseColor(ColorManager.controlsColor));
        quickActionsButton.setTypeface(ColorManager.appFont_bold, Typeface.BOLD);
        quickActionsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        quickActionsButton.setBackgroundColor(Color.TRANSPARENT);
        // A unique id is needed because RelativeLayout rules refer to views by id.
        quickActionsButton.setId(Utilities.getNextViewID());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utilities.getPixelsFromDP(100), Utilities.getPixelsFromDP(25));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ABOVE, bookingForm.linearFormLayout.getId());
        params.setMargins(0, 0, Utilities.getPixelsFromDP(4), Utilities.getPixelsFromDP(4));
        mainView.addView(quickActionsButton, params);

        // When the price view is showing, the button is lifted by the price view's height so the
        // two do not overlap. Before the first layout pass getHeight returns 0, so the shift is
        // zero at that point.
        if (!bookingPriceView.isHidden)
            quickActionsButton.animate().translationY(-bookingPriceView.viewLayout.getHeight()).setDuration(AppSettings.viewsAnimationDuration);

        quickActionsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showQuickActionsMenu(view);
            }
        });
    }

    /**
     * Does nothing when the button already exists, so repeated tracking-start notifications leave
     * one button. addMenuButton places it below the main menu button in the column.
     */
    private void addTrackingButton() {
        if (trackButton == null) {
            trackButton = new ImageView(this);
            trackButton.setImageResource(R.drawable.track_driver_icon);
            trackButton.setScaleType(ImageView.ScaleType.FIT_XY);
            ColorManager.setColorForImageView(trackButton, ColorManager.controlsColor);

            addMenuButton(trackButton);

            trackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTrackingMenu(view);
                }
            });
        }
    }

    private void addMainMenuButton() {
        ImageView mainMenuButton = new ImageView(this);
        mainMenuButton.setImageResource(R.drawable.menu_icon);
        mainMenuButton.setScaleType(ImageView.ScaleType.FIT_XY);
        ColorManager.setColorForImageView(mainMenuButton, ColorManager.controlsColor);

        addMenuButton(mainMenuButton);

        mainMenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMainMenu(v);
            }
        });
    }

    /**
     * The id is set before the rules so that the next button can refer to it. Example: the first
     * button gets ALIGN_PARENT_TOP; the second gets BELOW the first, and its 10 dp top margin
     * leaves a 10 dp gap under the first's 40 dp square. Every button gets a 10 dp left margin.
     */
    private void addMenuButton(ImageView imageButton) {
        imageButton.setId(Utilities.getNextViewID());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utilities.getPixelsFromDP(40), Utilities.getPixelsFromDP(40));
        if (menuButtons.size() > 0)
            params.addRule(RelativeLayout.BELOW, menuButtons.get(menuButtons.size() - 1).getId());
        else
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.setMargins(Utilities.getPixelsFromDP(10), Utilities.getPixelsFromDP(10), 0, 0);
        mainView.addView(imageButton, params);
        menuButtons.add(imageButton);
    }

    /**
     * After removal, the next addMenuButton chains below whatever is now last in the list.
     */
    private void removeMenuButton(ImageView imageButton) {
        menuButtons.remove(imageButton);
        mainView.removeView(imageButton);
    }

    /**
     * UP returns each button to its laid-out position. DOWN shifts each one by the price view's
     * current height; for example, a 300 px price view moves every button 300 px down. DOWN needs
     * bookingPriceView to be non-null.
     */
    public void toggleMenuButtons(int direction) {
        for (ImageView imageButton : menuButtons) {
            if (direction == UP) {
                imageButton.animate().translationY(0).setDuration(AppSettings.viewsAnimationDuration);
            } else if (direction == DOWN)
                imageButton.animate().translationY(bookingPriceView.viewLayout.getHeight()).setDuration(AppSettings.viewsAnimationDuration);
        }
    }

    private void addPriceView() {
        bookingPriceView = new PriceView();
        bookingPriceView.initComponents(mainView, this);
    }

    /**
     * bottomOffsetView is set before initComponents, so it is in place when the form builds its
     * layout against the price view.
     */
    private void addBookingForm() {
        bookingForm = new BookingFormView();
        bookingForm.bottomOffsetView = bookingPriceView.viewLayout;
        bookingForm.initComponents(mainView, this);
    }

    /**
     * The label starts INVISIBLE and takes its text size from the form size minus one. Its 50 dp
     * side margins match the 10 dp margin plus 40 dp width of the left menu buttons, so the text
     * clears that column.
     */
    private void addNearbyDriversView() {
        nearbyDriverView = new TextView(this);
        nearbyDriverView.setTextColor(Color.parseColor(ColorManager.labelsColor));
        nearbyDriverView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFormTextSize() - 1);
        nearbyDriverView.setGravity(Gravity.CENTER);
        nearbyDriverView.setMinHeight(Utilities.getPixelsFromDP(40));
        nearbyDriverView.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(Utilities.getPixelsFromDP(50), Utilities.getPixelsFromDP(10), Utilities.getPixelsFromDP(50), 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        mainView.addView(nearbyDriverView, params);

    }

    /**
     * Creates one receiver per NotificationCenter name and registers all twelve. Each one only
     * forwards to a method of this activity or to one of its views.
     */
    private void initNotificationListeners() {
        newLocation = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("message");
            }
        };

        // Logout path. The service work stops first, the login screen replaces the task, and
        // didInit is cleared so the price view is hidden again on the next first focus.
        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopApplicationService();

                Intent newIntent = new Intent(MenuActivity.this, LoginActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(newIntent);
                finish();
                didInit = false;
            }
        };

        // A book request from the price view starts the whole posting flow in postBooking.
        postBooking = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                postBooking();
            }
        };

        // Lets other code update the loading dialog's text through the "message" extra while the
        // dialog is showing.
        progressUpdate = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (progressDialog != null)
                    progressDialog.setMessage(intent.getStringExtra("message"));
            }
        };

        // Both price view show and hide return the quick actions button to translationY 0.
        priceViewWillHide = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (quickActionsButton != null)
                    quickActionsButton.animate().translationY(0).setDuration(AppSettings.viewsAnimationDuration);

            }
        };

        priceViewWillShow = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (quickActionsButton != null)
                    quickActionsButton.animate().translationY(0).setDuration(AppSettings.viewsAnimationDuration);
            }
        };

        // The price view's return-journey toggles are routed to the booking form's pickup time
        // entries.
        priceViewAddReturn = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                bookingForm.addReturnPickupTimeEntry();
            }
        };

        priceViewRemoveReturn = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                bookingForm.removeReturnPickupTimeEntry();
            }
        };

        trackingStarted = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                enterTrackingMode();
            }
        };

        trackingStopped = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                exitTrackingMode();
            }
        };

        // While the user drags the map, the quick actions button and the form are hidden. In
        // tracking mode bookingForm is null, and the catch absorbs the exception that call raises.
        mapDragStarted = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    hideQuickActionsButton();
                    bookingForm.hideViewAnimated(true);
                } catch (Exception e) {

                }
            }
        };

        // At the end of a drag the button and the form come back. Like the drag-start receiver,
        // any exception is ignored.
        mapDragEnded = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    showQuickActionsButton();
                    bookingForm.showViewAnimated(true);
                } catch (Exception e) {

                }
            }
        };

        NotificationCenter.registerReceiver(newLocation, NotificationCenter.CSGPSManagerNewAddress);
        NotificationCenter.registerReceiver(logoutReceiver, NotificationCenter.CSNotificationAccountManagerLogout);
        NotificationCenter.registerReceiver(postBooking, NotificationCenter.CSPriceViewRequestedBook);
        NotificationCenter.registerReceiver(progressUpdate, NotificationCenter.CSLoadingManagerUpdateText);
        NotificationCenter.registerReceiver(priceViewWillHide, NotificationCenter.CSPriceViewWillHide);
        NotificationCenter.registerReceiver(priceViewWillShow, NotificationCenter.CSPriceViewWillShow);
        NotificationCenter.registerReceiver(priceViewAddReturn, NotificationCenter.CSPriceViewAddReturn);
        NotificationCenter.registerReceiver(priceViewRemoveReturn, NotificationCenter.CSPriceViewRemoveReturn);

        NotificationCenter.registerReceiver(mapDragStarted, NotificationCenter.CSMapManagerUserInteractionStarted);
        NotificationCenter.registerReceiver(mapDragEnded, NotificationCenter.CSMapManagerUserInteractionEnded);

        NotificationCenter.registerReceiver(trackingStarted, NotificationCenter.CSTrackingManagerRequestedTrackingStart);
        NotificationCenter.registerReceiver(trackingStopped, NotificationCenter.CSTrackingManagerRequestedTrackingStop);

        // Colors are applied once the content view exists, so the root view lookup in
        // updateUIColors finds mainView.
        updateUIColors();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Utilities is told about each foreground and background change through the start and stop
        // callbacks.
        Utilities.applicationWillEnterForeground();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utilities.applicationDidEnterBackground();
    }

    /**
     * Every receiver from initNotificationListeners is unregistered, and a binding still held is
     * released. PayPalService is then stopped, and any exception from that is ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases a binding still held when the activity is destroyed, for example when logout
        // did not run first.
        if (mBound)
            unbindService(mConnection);
        NotificationCenter.unregisterReceiver(newLocation);
        NotificationCenter.unregisterReceiver(logoutReceiver);
        NotificationCenter.unregisterReceiver(postBooking);
        NotificationCenter.unregisterReceiver(progressUpdate);

        NotificationCenter.unregisterReceiver(priceViewWillHide);
        NotificationCenter.unregisterReceiver(priceViewWillShow);

        NotificationCenter.unregisterReceiver(priceViewAddReturn);
        NotificationCenter.unregisterReceiver(priceViewRemoveReturn);

        NotificationCenter.unregisterReceiver(mapDragStarted);
        NotificationCenter.unregisterReceiver(mapDragEnded);

        NotificationCenter.unregisterReceiver(trackingStopped);
        NotificationCenter.unregisterReceiver(trackingStarted);

        try {
            stopService(new Intent(this, PayPalService.class));
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flags are set before the delayed notification below, so its listeners see the app as
        // active.
        AppSettings.appInBackground = false;
        AppSettings.appIsRunning = true;

        // A single 100 ms timer posts the became-active notification on the main thread after
        // onResume has returned, not during it.
        new CountDownTimer(100, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                NotificationCenter.postNotification(NotificationCenter.CSNotificationApplicationBecameActive);
            }
        }.start();

        // Restores this activity as the default context and activity, in case another screen such
        // as SettingsActivity set its own while it was in front.
        AppSettings.setDefaultContext(this);
        AppSettings.setDefaultActivity(this);

        // Colors are applied again so that changes made in another screen show on return.
        updateUIColors();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The background flag is set before the notification is posted, so listeners read the
        // updated value.
        AppSettings.appInBackground = true;
        NotificationCenter.postNotification(NotificationCenter.CSNotificationApplicationDidEnterBackground);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs only on the first focus change after creation or after a logout, and hides the
        // price view once by calling hideViewAnimated(false, true).
        if (!didInit) {
            didInit = true;
            bookingPriceView.hideViewAnimated(false, true);
        }

        MenuActivity.isWindowFocused = hasFocus;
        // A focus loss that follows a back press is not counted: the flag is consumed and the
        // window is still reported as focused.
        if (MenuActivity.isBackPressed && !hasFocus) {
            MenuActivity.isBackPressed = false;
            MenuActivity.isWindowFocused = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the main menu titles. Referral appears only when it is enabled and the client has a
     * referral code. The popup returns an index, which is turned back into a title and matched
     * against each action. Example: with referral hidden, index 1 is the vouchers entry.
     */
    private void showMainMenu(final View anchorView) {
        final String profileTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.my_profile);
        final String referralTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.referral);
        final String bookingsTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.my_bookings);
        final String logoutTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.logout);
        final String vouchersTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.vouchers);
        final String cardTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.credit_card);
        final String tcTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.terms_and_conditions);
        final String cotactTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.contact);
        final String settingsTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.ui_settings);

        final ArrayList<String> menuItems = new ArrayList<String>();
        menuItems.add(profileTitle);

        if (AppSettings.getInstance().CSReferalEnabled && AccountManager.getInstance().Client.referral_code != null)
            menuItems.add(referralTitle);

        menuItems.add(vouchersTitle);
        menuItems.add(cardTitle);
        menuItems.add(bookingsTitle);
        menuItems.add(cotactTitle);
        menuItems.add(settingsTitle);
        menuItems.add(tcTitle);
        menuItems.add(logoutTitle);

        GlobalNotifier.displayPopupMenu(anchorView, new MapCallback() {
            @Override
            public void onComplete(String errorString, Map results) {
                // Any errorString other than NoErr ends the callback without running an action.
                if (errorString.equals(SQError.NoErr)) {

                    Integer selectedIndex = (Integer) results.get("MapKeyIndex");
                    String selectedTitle = menuItems.get(selectedIndex);

                    if (selectedTitle.equals(logoutTitle)) {
                        logout();
                    } else if (selectedTitle.equals(profileTitle)) {
                        final MyProfileDialogFragment newFragment = new MyProfileDialogFragment();
                        newFragment.clientProfile = AccountManager.getInstance().Client;
                        android.support.v4.app.FragmentManager manager = MenuActivity.this.getSupportFragmentManager();
                        newFragment.show(manager, "myProfileDialog");
                    } else if (selectedTitle.equals(referralTitle)) {
                        final ReferralDialogFragment newFragment = new ReferralDialogFragment();
                        android.support.v4.app.FragmentManager manager = MenuActivity.this.getSupportFragmentManager();
                        newFragment.show(manager, "referralDialog");
                    } else if (selectedTitle.equals(vouchersTitle)) {

                        final VouchersDialogFragment newFragment = new VouchersDialogFragment();
                        android.support.v4.app.FragmentManager manager = MenuActivity.this.getSupportFragmentManager();
                        newFragment.show(manager, "dialog");

                    } else if (selectedTitle.equals(cardTitle)) {

                        // The blocking loading dialog stays up until the payment manager reports
                        // back. Any error is then shown as a warning.
                        playLoadingAnimationBlocking(true);
                        BookingManager.getPaymentManager().displayAccountCardDetails(null, new StringCallback() {
                            @Override
                            public void onComplete(String errorString) {
                                stopLoadingAnimation();

                                if (!errorString.equals(SQError.NoErr)) {
                                    GlobalNotifier.displayWarningMessage(errorString);
                                }
                            }
                        });

                    } else if (selectedTitle.equals(bookingsTitle)) {
                        final HistoryDialogFragment newFragment = new HistoryDialogFragment();
                        android.support.v4.app.FragmentManager manager = MenuActivity.this.getSupportFragmentManager();
                        newFragment.show(manager, "dialog");
                    } else if (selectedTitle.equals(tcTitle)) {
                        // The terms are fetched as an HTML string and loaded into a web view
                        // dialog. A fetch error shows a page-unavailable warning instead.
                        AccountManager.getInstance().getTermsAndConditions(new ObjectCallback() {
                            @Override
                            public void onComplete(Object object, String error) {
                                if (error.equals(SQError.NoErr)) {
                                    SimpleWebViewDialogFragment newFragment = new SimpleWebViewDialogFragment();
                                    newFragment.htmlStringToLoad = (String) object;
                                    android.support.v4.app.FragmentManager manager = MenuActivity.this.getSupportFragmentManager();
                                    newFragment.show(manager, "simpleWebViewDialog");
                                } else {
                                    GlobalNotifier.displayWarningMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.page_unavailable));
                                }
                            }
                        });
                    } else if (selectedTitle.equals(cotactTitle)) {
                        ContactDialogFragment newFragment = new ContactDialogFragment();
                        android.support.v4.app.FragmentManager manager = MenuActivity.this.getSupportFragmentManager();
                        newFragment.show(manager, "contactDialog");
                    } else if (selectedTitle.equals(settingsTitle)) {

                        Intent i = new Intent(AppSettings.getDefaultContext(), SettingsActivity.class);
                        startActivity(i);

                    }
                }
            }
        }, menuItems, AppSettings.getDefaultContext());
    }

    /**
     * Five fixed entries. Each action works on the first tracked booking in TrackingManager.
     */
    private void showTrackingMenu(final View anchorView) {

        final String viewRoute = LocalizationManager.getLocalizedStringCapitalized(R.string.view_route);
        final String quickMessages = LocalizationManager.getLocalizedStringCapitalized(R.string.quick_messages);
        final String callDriver = LocalizationManager.getLocalizedStringCapitalized(R.string.call_driver);
        final String smsDriver = LocalizationManager.getLocalizedStringCapitalized(R.string.sms_driver);
        final String exitTracking = LocalizationManager.getLocalizedStringCapitalized(R.string.exit_tracking_mode);

        final ArrayList<String> menuItems = new ArrayList<String>();
        menuItems.add(viewRoute);
        menuItems.add(quickMessages);
        menuItems.add(callDriver);
        menuItems.add(smsDriver);
        menuItems.add(exitTracking);

        GlobalNotifier.displayPopupMenu(anchorView, new MapCallback() {
            @Override
            public void onComplete(String errorString, Map results) {
                if (errorString.equals(SQError.NoErr)) {

                    Integer selectedIndex = (Integer) results.get("MapKeyIndex");
                    String selectedTitle = menuItems.get(selectedIndex);

                    if (selectedTitle.equals(viewRoute)) {
                        NotificationCenter.postNotification(NotificationCenter.CSBookingFormViewRoute);
                    } else if (selectedTitle.equals(quickMessages)) {
                        // Quick messages open only when at least one booking is tracked. Otherwise
                        // the choice does nothing.
                        if (TrackingManager.getInstance().trackedBookings.size() > 0)
                            showTrackingQuickMessagesInView(anchorView, TrackingManager.getInstance().trackedBookings.get(0));
                    } else if (selectedTitle.equals(callDriver)) {
                        // The number comes from the first tracked booking's driver. No tracked
                        // booking, no driver, or a null or empty number all lead to the
                        // invalid-number warning instead of a call.
                        String number = null;
                        if (TrackingManager.getInstance().trackedBookings.size() > 0) {
                            Booking_Obj trackingBooking = TrackingManager.getInstance().trackedBookings.get(0);
                            if (trackingBooking.Driver != null) {
                                number = trackingBooking.Driver.mobile_number;
                            }
                        }

                        if (number != null && !number.equals(""))
                            Utilities.callNumber(number, AppSettings.getDefaultActivity());
                        else
                          GlobalNotifier.displayWarningMessage( LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.invalid_phone_number));
                    } else if (selectedTitle.equals(smsDriver)) {
                        // Same lookup as the call entry, ending in an SMS instead.
                        String number = null;
                        if (TrackingManager.getInstance().trackedBookings.size() > 0) {
                            Booking_Obj trackingBooking = TrackingManager.getInstance().trackedBookings.get(0);
                            if (trackingBooking.Driver != null) {
                                number = trackingBooking.Driver.mobile_number;
                            }
                        }

                        if (number != null && !number.equals(""))
                            Utilities.smsNumber(number, AppSettings.getDefaultActivity());
                        else
                          GlobalNotifier.displayWarningMessage( LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.invalid_phone_number));
                    } else if (selectedTitle.equals(exitTracking)) {
                        TrackingManager.getInstance().stopAllTrackingReason(null);
                    }
                }
            }
        }, menuItems, AppSettings.getDefaultContext());
    }

    /**
     * Payment method, return journey add and remove, and current route are always listed. Via add
     * and remove are listed only when CSBookingMaxViaLocations is above 0. Example: with a maximum
     * of 0 the menu has 4 entries; with 2 it has 6.
     */
    public void showQuickActionsMenu(final View anchorView) {
        final String paymentMethodTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.payment_method);
        final String addViaTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.add_via);
        final String removeViaTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.remove_via);
        final String addReturn = LocalizationManager.getLocalizedStringCapitalized(R.string.add_return_journey);
        final String removeReturn = LocalizationManager.getLocalizedStringCapitalized(R.string.remove_return_journey);
        final String viewRoute = LocalizationManager.getLocalizedStringCapitalized(R.string.view_current_route);

        final ArrayList<String> menuItems = new ArrayList<String>();
        menuItems.add(paymentMethodTitle);

        if (AppSettings.getInstance().CSBookingMaxViaLocations > 0) {
            menuItems.add(addViaTitle);
            menuItems.add(removeViaTitle);
        }

        menuItems.add(addReturn);
        menuItems.add(removeReturn);
        menuItems.add(viewRoute);

        GlobalNotifier.displayPopupMenu(anchorView, new MapCallback() {
            @Override
            public void onComplete(String errorString, Map results) {
                if (errorString.equals(SQError.NoErr)) {

                    Integer selectedIndex = (Integer) results.get("MapKeyIndex");
                    String selectedTitle = menuItems.get(selectedIndex);

                    if (selectedTitle.equals(paymentMethodTitle)) {
                        selectDefaultPaymentMethod();
                    } else if (selectedTitle.equals(addViaTitle)) {
                        bookingForm.addViaEntry();
                    } else if (selectedTitle.equals(removeViaTitle)) {
                        bookingForm.removeViaEntry();
                    } else if (selectedTitle.equals(addReturn)) {
                        bookingForm.addReturnPickupTimeEntry();
                    } else if (selectedTitle.equals(removeReturn)) {
                        bookingForm.removeReturnPickupTimeEntry();
                    } else if (selectedTitle.equals(viewRoute)) {
                        NotificationCenter.postNotification(NotificationCenter.CSBookingFormViewRoute);
                    } else {
                       GlobalNotifier.displayInfoMessage("Coming soon!");
                    }
                }
            }
        }, menuItems, AppSettings.getDefaultContext());
    }

    /**
     * The chosen method is stored in BookingManager only when the picker reports NoErr. Any other
     * result leaves the current method unchanged.
     */
    public void selectDefaultPaymentMethod() {
        PaymentManager.selectPaymentMethod(new PaymentMethodCallback() {
            @Override
            public void onComplete(PaymentMethod chosenMethod, String errorString) {
                if (errorString.equals(SQError.NoErr)) {
                    BookingManager.getInstance().setPaymentMethod(chosenMethod);
                }
            }
        });
    }

    /**
     * Every failure or cancellation in this chain ends in unlockUI. That clears postingInProgress,
     * dismisses the dialog and shows the booking views again. The steps are: fetch the rule for
     * the booking, fetch payment details, settle the payment method, confirm the price, then run
     * the posting block below.
     */
    private void postBooking() {
        playLoadingAnimationBlocking(true);
        hideBookingUI();

        BookingManager.getInstance().postingInProgress = true;

        // Defined first and run only at the end of the chain started at getADRuleForBooking. Its
        // errorString argument is not read, and every caller passes null.
        final ADRuleBlock postBooking = new ADRuleBlock() {
            @Override
            public void onComplete(final ADRule adRule, final boolean adEnabled, String errorString) {

                // When adEnabled is true, a countdown view using the rule's acceptJobTimeout runs
                // while a driver is sought.
                if (adEnabled) {
                    progressDialog.setMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.finding_you_a_cab_now));

                    StringCallback progressCallback = new StringCallback() {
                        @Override
                        public void onComplete(String string) {
                            progressDialog.setMessage(string);
                        }
                    };

                    final ADTimedView timerView = new ADTimedView(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.finding_you_a_cab_now), adRule.rules.acceptJobTimeout);

                    // The view's completion turns off the driver listener before anything else, so
                    // no confirmation is handled after the timer ends. A cancel by the user
                    // cancels the current booking IDs; a timeout goes to the no-driver handling.
                    timerView.showWithCompletionBlock(AppSettings.getDefaultContext(), new BoolBlock() {
                        @Override
                        public void onComplete(boolean didCancel) {
                            SNotificationManager.getInstance().disableADListener();

                            if (didCancel)
                                BookingManager.getInstance().updateBookingsWithIDs(BookingManager.getInstance().currentBookingIDs, CSBookingStatus.Cancelled, new StringCallback() {
                                    @Override
                                    public void onComplete(String errorString) {
                                        unlockUI();
                                        if (!errorString.equals(SQError.NoErr)) {
                                            GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cannot_find_driver) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.contact_customer_support));
                                            SNotificationManager.getInstance().postNewBookingNotifications(BookingManager.getBookingObjects());
                                        } else
                                            GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.your_booking_has_been_canceled));
                                    }
                                });

                            else {
                                completeCurrentBookingWithNoDriverFoundForAdRule(adRule);
                            }
                        }
                    });

                    // Gson JSON round trips give independent copies of the bookings and of the
                    // chosen payment method, captured before posting. Later changes to
                    // BookingManager's objects then do not alter what is paid for. A booking whose
                    // round trip throws is left out.
                    final ArrayList<Booking_Obj> savedBookings = new ArrayList<Booking_Obj>();
                    final PaymentMethod savedPaymentMethod = BookingManager.getInstance().chosenPaymentMethod;
                    Gson gson = new Gson();

                    for (Booking_Obj booking : BookingManager.getBookingObjects()) {
                        try {
                            String jsonForm = gson.toJson(booking);
                            Booking_Obj bookingCopy = gson.fromJson(jsonForm, Booking_Obj.class);
                            savedBookings.add(bookingCopy);
                        } catch (Exception e) {

                        }
                    }

                    // The confirmation listener is set up before the post request is sent. Success
                    // starts payment with the confirmation text followed by two blank lines;
                    // failure goes to the no-driver handling. The timer view is closed in both
                    // cases.
                    SNotificationManager.getInstance().fetchADBookingDriverForBooking(BookingManager.getInstance().bookingObj, new BookingConfirmedCallback() {
                        @Override
                        public void onComplete(boolean success, String bookingConfirmedNotificationDisplayString, String id_driver_to_car) {
                            if (success) {
                                startPaymentWithMessage(bookingConfirmedNotificationDisplayString + "\n\n", id_driver_to_car, savedBookings, savedPaymentMethod);
                            } else {
                                completeCurrentBookingWithNoDriverFoundForAdRule(adRule);
                            }

                            timerView.close();
                        }
                    });

                    // A failed post stops the timer and the driver listener as well as unlocking
                    // the UI. After a successful post the copies are rebuilt from the posted
                    // bookings, and the first one is passed to updateADBooking.
                    BookingManager.getInstance().postCurrentBookingsWithCompletionBlock(new MapCallback() {
                        @Override
                        public void onComplete(String errorString, Map results) {

                            if (!errorString.equals(SQError.NoErr)) {
                                unlockUI();
                                GlobalNotifier.displayUserMessage(errorString);
                                timerView.close();
                                SNotificationManager.getInstance().disableADListener();
                            } else {
                                savedBookings.clear();
                                Gson gson = new Gson();

                                for (Booking_Obj booking : BookingManager.getBookingObjects()) {
                                    try {
                                        String jsonForm = gson.toJson(booking);
                                        Booking_Obj bookingCopy = gson.fromJson(jsonForm, Booking_Obj.class);
                                        savedBookings.add(bookingCopy);
                                    } catch (Exception e) {

                                    }
                                }

                                SNotificationManager.getInstance().updateADBooking(savedBookings.get(0));
                            }
                        }
                    });
                } else {
                    // Without adEnabled, payment starts only after a successful post. It uses the
                    // live booking objects, the chosen method and no driver id, so the success
                    // dialog shows the short booking details.
                    BookingManager.getInstance().postCurrentBookingsWithCompletionBlock(new MapCallback() {
                        @Override
                        public void onComplete(String errorString, Map results) {
                            if (errorString.equals(SQError.NoErr)) {
                                startPaymentWithMessage("", null, BookingManager.getBookingObjects(), BookingManager.getInstance().chosenPaymentMethod);
                            } else {
                                GlobalNotifier.displayUserMessage(errorString);
                                unlockUI();
                            }
                        }
                    });
                }
            }
        };

        AppSettings.getInstance().getADRuleForBooking(BookingManager.getInstance().bookingObj, new ADRuleBlock() {
            @Override
            public void onComplete(final ADRule adRule, final boolean adEnabled, String errorString) {
                if (errorString.equals(SQError.NoErr)) {
                    AppSettings.getInstance().getPaymentDetails(new StringCallback() {
                        @Override
                        public void onComplete(String error) {
                            if (error.equals(SQError.NoErr)) {
                                // Taxi-regime bookings skip the picker and the price confirmation.
                                // Braintree requires stored card details; any other method is
                                // switched to the cash method.
                                if (BookingManager.getInstance().bookingObj.isTaxiRegimeBooking) {
                                    if (BookingManager.getInstance().bookingObj.Booking.payment_method.toLowerCase().equals(CSPaymentMethod.Braintree.toLowerCase())) {
                                        if (AccountManager.getInstance().CardDetails == null) {
                                            GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.credit_card_required_for_payment_method));
                                            unlockUI();
                                        } else {
                                            postBooking.onComplete(adRule, adEnabled, null);
                                        }
                                    } else {
                                        PaymentMethod paymentMethod = null;
                                        // The loop has no break, so when several methods match,
                                        // the last one in the list is used.
                                        for (PaymentMethod someMethod : PaymentManager.getPaymentMethods()) {
                                            if (someMethod.name.toLowerCase().equals(CSPaymentMethod.Cash)) {
                                                paymentMethod = someMethod;
                                            }
                                        }

                                        if (paymentMethod != null) {
                                            BookingManager.getInstance().setPaymentMethod(paymentMethod);
                                            postBooking.onComplete(adRule, adEnabled, null);
                                        } else {
                                            GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cannot_continue_booking_payment_disabled));
                                            unlockUI();
                                        }
                                    }
                                } else {
                                    // Requests the price and then continues. For a non-Cash
                                    // payment method the price must arrive without error and the
                                    // user must accept the total in a dialog. For Cash the booking
                                    // is posted directly, whatever the price request returned.
                                    SQResult requestPriceAndContinue = new SQResult() {
                                        @Override
                                        public void onComplete() {
                                            BookingManager.getInstance().requestPriceForCurrentBookingsWithCompletionBlock(new MapCallback() {
                                                @Override
                                                public void onComplete(String errorString, Map results) {
                                                    if (!BookingManager.getInstance().bookingObj.Booking.payment_method.equals(CSPaymentMethod.Cash)) {
                                                        if (errorString.equals(SQError.NoErr)) {
                                                            Double totalPrice = (Double) results.get("MapKeyTotalPrice");
                                                            // Example message: the total_price_is text, a space,
                                                            // the price formatted by Utilities.formatPrice, a
                                                            // period, then the continue question.
                                                            String messageString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.total_price_is) + " " + Utilities.formatPrice(totalPrice) + ". " + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.are_you_sure_you_want_to_continue);
                                                            GlobalNotifier.displayDialog(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.booking), messageString, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok), LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel), new SQResult() {
                                                                @Override
                                                                public void onComplete() {
                                                                    postBooking.onComplete(adRule, adEnabled, null);
                                                                }
                                                            }, new SQResult() {
                                                                @Override
                                                                public void onComplete() {
                                                                    GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.you_canceled_the_booking_process));
                                                                    unlockUI();
                                                                }
                                                            });
                                                        } else {
                                                            GlobalNotifier.displayUserMessage(errorString);
                                                            unlockUI();
                                                        }
                                                    } else {
                                                        postBooking.onComplete(adRule, adEnabled, null);
                                                    }
                                                }
                                            });
                                        }
                                    };

                                    // Opens the payment method picker. On NoErr it sets the dialog
                                    // title, stores the method and continues to the price step.
                                    // Any other result shows the error and unlocks.
                                    SQResult selectPaymentMethod = new SQResult() {
                                        @Override
                                        public void onComplete() {
                                            PaymentManager.selectPaymentMethod(new PaymentMethodCallback() {
                                                @Override
                                                public void onComplete(PaymentMethod chosenMethod, String errorString) {
                                                    if (errorString.equals(SQError.NoErr)) {
                                                        progressDialog.setTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.fetching_price));
                                                        BookingManager.getInstance().setPaymentMethod(chosenMethod);
                                                        requestPriceAndContinue.onComplete();
                                                    } else {
                                                        GlobalNotifier.displayUserMessage(errorString);
                                                        unlockUI();
                                                    }
                                                }
                                            });
                                        }
                                    };

                                    // The saved default is matched by exact name against the
                                    // current method list, and is used only if found and enabled.
                                    // Example: a saved default that is now disabled, or no longer
                                    // listed, falls back to the picker.
                                    PaymentMethod defaultPaymentMethod = DefaultsManager.getDefaultPaymentMethod();

                                    if (defaultPaymentMethod != null) {
                                        PaymentMethod foundMethod = null;
                                        for (PaymentMethod somePaymentMethod : PaymentManager.getPaymentMethods()) {
                                            if (somePaymentMethod.name.equals(defaultPaymentMethod.name)) {
                                                foundMethod = somePaymentMethod;
                                                break;
                                            }
                                        }
                                        if (foundMethod != null && foundMethod.enabled) {
                                            BookingManager.getInstance().setPaymentMethod(foundMethod);
                                            requestPriceAndContinue.onComplete();
                                        } else {
                                            selectPaymentMethod.onComplete();
                                        }
                                    } else
                                        selectPaymentMethod.onComplete();
                                }
                            } else {
                                // Without payment details no method can be settled, so the flow
                                // stops here.
                                GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.payment_request_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.retrieve_payment_details_failed));
                                unlockUI();
                            }
                        }
                    });
                } else {
                    GlobalNotifier.displayUserMessage(errorString);
                    unlockUI();
                }
            }
        });
    }

    /**
     * The UI is unlocked first because every branch below ends in a dialog or a message. A rule
     * with more than one pickup loop offers cancel or keep searching. Otherwise
     * CSADCancelNoDriverBookings decides between cancelling at once and offering cancel or call.
     * Example: one loop, or a null rule, takes the second branch.
     */
    private void completeCurrentBookingWithNoDriverFoundForAdRule(ADRule adRule) {
        unlockUI();

        if (adRule != null && adRule.numberOfLoopsForPickup(BookingManager.getInstance().bookingObj.pickupDate()) > 1) {
            // The button titles and the two callbacks are passed in the same order: cancel_booking
            // with the cancelling block, ok with the block that keeps the booking.
            GlobalNotifier.displayDialog(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.info),
                    LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.no_driver_available_at_the_moment) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.continue_searching_or_cancel_booking),
                    LocalizationManager.getLocalizedStringCapitalized(R.string.cancel_booking),
                    LocalizationManager.getLocalizedStringCapitalized(R.string.ok),
                    new SQResult() {
                        @Override
                        public void onComplete() {
                            BookingManager.getInstance().updateBookingsWithIDs(BookingManager.getInstance().currentBookingIDs, CSBookingStatus.Cancelled, new StringCallback() {
                                @Override
                                public void onComplete(String errorString) {
                                    if (!errorString.equals(SQError.NoErr)) {
                                        GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.your_booking_could_not_be_canceled) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.contact_customer_support));
                                        SNotificationManager.getInstance().postNewBookingNotifications(BookingManager.getBookingObjects());
                                    } else {
                                        GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.your_booking_has_been_canceled));
                                    }
                                }
                            });
                        }
                    },
                    new SQResult() {
                        @Override
                        public void onComplete() {
                            // Keeping the booking posts the new-booking notifications for the
                            // current booking objects.
                            SNotificationManager.getInstance().postNewBookingNotifications(BookingManager.getBookingObjects());
                        }
                    });
        } else {
            if (AppSettings.getInstance().CSADCancelNoDriverBookings)
                BookingManager.getInstance().updateBookingsWithIDs(BookingManager.getInstance().currentBookingIDs, CSBookingStatus.Cancelled, new StringCallback() {
                    @Override
                    public void onComplete(String errorString) {
                        if (!errorString.equals(SQError.NoErr)) {
                            GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cannot_find_driver) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.contact_customer_support));
                            SNotificationManager.getInstance().postNewBookingNotifications(BookingManager.getBookingObjects());
                        } else {
                            GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cannot_find_driver) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.your_booking_has_been_canceled));
                        }
                    }
                });
            else {
                GlobalNotifier.displayDialog(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.info),
                        LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.no_driver_available_at_the_moment) + ". " + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.call_operator_or_cancel_booking),
                        LocalizationManager.getLocalizedStringCapitalized(R.string.cancel_booking),
                        LocalizationManager.getLocalizedStringCapitalized(R.string.call),
                        new SQResult() {
                            @Override
                            public void onComplete() {
                                //CANCEL
                                BookingManager.getInstance().updateBookingsWithIDs(BookingManager.getInstance().currentBookingIDs, CSBookingStatus.Cancelled, new StringCallback() {
                                    @Override
                                    public void onComplete(String errorString) {
                                        if (!errorString.equals(SQError.NoErr)) {
                                            GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.your_booking_could_not_be_canceled) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.contact_customer_support));
                                            SNotificationManager.getInstance().postNewBookingNotifications(BookingManager.getBookingObjects());
                                        } else {
                                            GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.your_booking_has_been_canceled));
                                        }
                                    }
                                });
                            }
                        },
                        new SQResult() {
                            @Override
                            public void onComplete() {
                                String number;
                                // ACTION_CALL needs a tel: URI built from the trimmed company
                                // number. A failed start, such as a SecurityException without call
                                // permission, shows a warning. The booking notifications are
                                // posted whether or not the call started.
                                if (AppSettings.getInstance().CSCompanyPhoneNumber1 != null) {
                                    number = ("tel:" + AppSettings.getInstance().CSCompanyPhoneNumber1.trim());
                                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
                                    try {
                                        AppSettings.getDefaultContext().startActivity(callIntent);
                                    } catch (Exception e) {
                                    GlobalNotifier.displayWarningMessage( LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error));
                                    }
                                } else {
                                  GlobalNotifier.displayWarningMessage( LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.phone_call_failed_invalid_number));
                                }

                                SNotificationManager.getInstance().postNewBookingNotifications(BookingManager.getBookingObjects());
                            }
                        }
                );
            }
        }
    }

    /**
     * With no driver id, or when the profile fetch returns no object, the short booking details
     * are shown. Otherwise the confirmation dialog with the fetched driver is shown.
     */
    private void displayBookingSuccessDialog(final Booking_Obj bookingObj, String id_driver_to_car) {

        DriverCallback showAlertView = new DriverCallback() {
            @Override
            public void onComplete(Driver driver) {
                if (driver == null) {
                    final BookingShortDetailsView fragment = new BookingShortDetailsView();
                    fragment.booking = bookingObj;

                    android.support.v4.app.FragmentManager manager = MenuActivity.this.getSupportFragmentManager();
                    fragment.show(manager, "bookingShortDetails");
                } else {
                    BookingADConfirmationDialogFragment fragment = new BookingADConfirmationDialogFragment();
                    fragment.driver_2 = driver;
                    fragment.booking = bookingObj;

                    android.support.v4.app.FragmentManager manager = MenuActivity.this.getSupportFragmentManager();
                    fragment.show(manager, "bookingAdConfirmation");
                }
            }
        };

        if (id_driver_to_car == null)
            showAlertView.onComplete(null);
        else {
            // The loading dialog covers the profile fetch and is dismissed before either dialog
            // appears.
            playLoadingAnimationBlocking(true);

            TrackingManager.getInstance().getDriverProfile(id_driver_to_car, new ObjectCallback() {
                @Override
                public void onComplete(Object object, String errorString) {
                    stopLoadingAnimation();
                    Driver driver = null;
                    if (object != null)
                        driver = (Driver) object;

                    showAlertView.onComplete(driver);
                }
            });
        }
    }

    /**
     * Pays with the method and booking objects passed in. The bookings are also used for the
     * notifications, the success dialog and, on failure, the IDs to cancel.
     */
    private void startPaymentWithMessage(final String message, final String id_driver_to_car, final ArrayList<Booking_Obj> bookings, PaymentMethod paymentMethod) {
        playLoadingAnimationBlocking(true);
        BookingManager.getPaymentManager().payWith(paymentMethod, bookings, new ObjectCallback() {
            @Override
            public void onComplete(Object object, final String paymentError) {
                // On success the UI is unlocked, the notifications are posted, the booking views
                // are rebuilt, and the success dialog uses the first booking passed in.
                if (paymentError.equals(SQError.NoErr)) {
                    unlockUI();
                    SNotificationManager.getInstance().postNewBookingNotifications(bookings);
                    resetView();

                    displayBookingSuccessDialog(bookings.get(0), id_driver_to_car);
                } else {
                    // On payment failure, the bookings passed in are cancelled by their IDs, and
                    // the dialog text depends on whether that cancellation succeeded.
                    BookingManager.getInstance().updateBookingsWithIDs(BookingManager.getBookingIDsArrayForBookings(bookings), CSBookingStatus.Cancelled, new StringCallback() {
                        @Override
                        public void onComplete(String cancelError) {
                            // Example message: the reference-number label, ": ", the current ID
                            // string, two newlines, the payment error, a newline and the canceled
                            // or could-not-cancel sentence. When cancellation fails, the bookings'
                            // notifications are also posted.
                            String message = "";

                            message += LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.your_booking_reference_number) + ": " + BookingManager.getInstance().getCurrentBookingIDsString();
                            if (cancelError.equals(SQError.NoErr)) {
                                message += "\n\n" + paymentError + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.your_booking_has_been_canceled);
                            } else {
                                message += "\n\n" + paymentError + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.your_booking_could_not_be_canceled);
                                SNotificationManager.getInstance().postNewBookingNotifications(bookings);
                            }

                            // Call and OK are passed with their callbacks in the same order. Both
                            // callbacks end with unlockUI and resetView, so the booking screen
                            // returns after either choice.
                            GlobalNotifier.displayDialog(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.payment_failed), message, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.call), LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok),
                                    new SQResult() {
                                        @Override
                                        public void onComplete() {
                                            String number;
                                            if (AppSettings.getInstance().CSCompanyPhoneNumber1 != null) {
                                                number = ("tel:" + AppSettings.getInstance().CSCompanyPhoneNumber1.trim());
                                                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
                                                try {
                                                    AppSettings.getDefaultContext().startActivity(callIntent);
                                                } catch (Exception e) {
                                                  GlobalNotifier.displayWarningMessage( LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error));
                                                }
                                            } else {
                                              GlobalNotifier.displayWarningMessage( LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.phone_call_failed_invalid_number));
                                            }

                                            unlockUI();
                                            resetView();
                                        }
                                    },
                                    new SQResult() {
                                        @Override
                                        public void onComplete() {
                                            unlockUI();
                                            resetView();
                                        }
                                    });
                        }
                    });
                }
            }
        });
    }

    /**
     * The form and price view are asked to animate out while the fields still refer to them, and
     * only then set to null. The driver panel is requested only when a booking is tracked and no
     * panel exists. Because the fetch returns later, the fields are already null when it arrives.
     */
    private void enterTrackingMode() {
        bookingForm.removeFormAnimated();
        bookingPriceView.removeFormAnimated();

        addTrackingButton();

        if (TrackingManager.getInstance().trackedBookings.size() > 0) {
            if (driverProfileTracking == null) {
                TrackingManager.getInstance().getDriverProfile(TrackingManager.getInstance().trackedBookings.get(0).Booking.id_driver_to_car, new ObjectCallback() {
                    @Override
                    public void onComplete(Object object, String errorString) {
                        // A fetch that returns no object leaves driverProfileTracking null, so a
                        // later tracking start asks again.
                        if (object != null) {

                            driverProfileTracking = new DriverProfileTracking((Driver) object, TrackingManager.getInstance().trackedBookings.get(0), MenuActivity.this);
                            // Pinned to the bottom at full width, with a height of
                            // getPixelsFromDP(100).
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utilities.getPixelsFromDP(100));
                            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                            mainView.addView(driverProfileTracking.mainView, params);

                        }
                    }
                });
            }
        }

        // Once these are null, showBookingUI returns early and the drag receivers' calls end in
        // their catch blocks. The booking data is reset as well.
        bookingForm = null;
        bookingPriceView = null;
        mainView.removeView(quickActionsButton);
        quickActionsButton = null;

        BookingManager.getInstance().resetAllBookingData();
    }

    private void exitTrackingMode() {
        // A single 1000 ms timer delays the rebuild. resetView runs only if the account is still
        // logged in, so a tracking stop caused by logout does not rebuild the booking views.
        CountDownTimer timer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (AccountManager.getInstance().isLogged()) {
                    resetView();
                }
            }
        };

        timer.start();
    }

    public static void showTrackingQuickMessagesInView(View view, Booking_Obj someBooking) {
        // A null booking falls back to the first tracked booking. With neither, an info message is
        // shown instead of the menu.
        final Booking_Obj booking = someBooking == null && TrackingManager.getInstance().trackedBookings.size() > 0 ? TrackingManager.getInstance().trackedBookings.get(0) : someBooking;

        if (booking != null) {

            final String requestEtaToPickupTitle = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.request_eta_for_pickup);
            final String etaToPickupTitle = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.arrive_at_pickup_in);

            PopupMenu popupMenu = new PopupMenu(AppSettings.getDefaultContext(), view);

            // The ETA-request entry is offered only while the booking status equals
            // CSBookingStatus.DOW. The ETA-response entry is always offered.
            if (booking.Booking.status.equals(CSBookingStatus.DOW)) {
                popupMenu.getMenu().addSubMenu(requestEtaToPickupTitle);
            }

            popupMenu.getMenu().addSubMenu(etaToPickupTitle);

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Items are matched by title. Each choice posts its screen notification with a
                    // one-element list holding the booking.
                    if (item.getTitle().equals(requestEtaToPickupTitle)) {
                        SNotificationManager.getInstance().postScreenNotification(NotificationTemplate.ScreenDAPETAReqestPassenger, new ArrayList<Booking_Obj>() {{
                            add(booking);
                        }});
                    } else if (item.getTitle().equals(etaToPickupTitle)) {
                        SNotificationManager.getInstance().postScreenNotification(NotificationTemplate.ScreenDAPETAResponsePassenger, new ArrayList<Booking_Obj>() {{
                            add(booking);
                        }});
                    }
                    return false;
                }
            });
            popupMenu.show();
        } else {
           GlobalNotifier.displayInfoMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.no_messages_available_to_send));
        }
    }

    /**
     * Shows a Call or Cancel picker with the driver's number in the prompt. Only Call dials. The
     * driver must be non-null, because its number is read when the prompt is built.
     */
    public static void call(View anchorView, final Driver driver) {
        final String callTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.call);
        final String cancelTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.cancel);

        ArrayList<String> options = new ArrayList<String>();
        options.add(callTitle);
        options.add(cancelTitle);

        GlobalNotifier.displayListPicker(null, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.call) + "\n" + driver.mobile_number, options, null, true, new MapCallback() {
            @Override
            public void onComplete(String errorString, Map results) {
                // The picker reports its choice by title under MapKeyTitle, and only a match with
                // the Call title dials.
                String selectedTitle = (String) results.get("MapKeyTitle");

                if (selectedTitle.equals(callTitle)) {
                    Utilities.dialPhoneNumber(driver.mobile_number);
                }
            }
        });
    }

    /**
     * The price view is recreated first because the booking form uses its layout as the bottom
     * offset. The form is built or reset, and a missing quick actions button added above it, only
     * after the price view's next layout pass. The listener removes itself, so that step runs once.
     */
    private void resetView() {
        // Booking data is cleared first so the rebuilt or reset form starts empty. The tracking
        // button is taken out of the menu column.
        BookingManager.getInstance().resetAllBookingData();
        if (trackButton != null) {
            removeMenuButton(trackButton);
            trackButton = null;
        }

        if (bookingPriceView == null)
            addPriceView();

        if (driverProfileTracking != null)
            mainView.removeView(driverProfileTracking.mainView);
        driverProfileTracking = null;

        bookingPriceView.viewLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bookingPriceView.viewLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (bookingForm == null)
                    addBookingForm();
                else
                    bookingForm.resetToDefaults();
                if (quickActionsButton == null)
                    addQuickActionsButton();
            }
        });

        // The dialog is dismissed at once, without waiting for the form to be rebuilt on the next
        // layout pass.
        stopLoadingAnimation();
    }

    /**
     * Every end of the posting flow that returns control to the user passes through here. It
     * clears postingInProgress as well as restoring the views.
     */
    private void unlockUI() {
        BookingManager.getInstance().postingInProgress = false;
        stopLoadingAnimation();
        showBookingUI();
    }

    /**
     * Needs both the form and the price view to be non-null. postBooking calls it as soon as a
     * book request arrives.
     */
    private void hideBookingUI() {
        bookingForm.hideAndDisable();
        bookingPriceView.hideAndDisable();
        hideQuickActionsButton();
    }

    private void showBookingUI() {
        // Tracking mode, entered while a booking was being posted, drops the form and price view.
        if (bookingForm == null)
            return;
        bookingForm.showAndEnable();
        bookingPriceView.showAndEnable();
        showQuickActionsButton();
    }

    /**
     * Used by displayBookingSuccessDialog. A null driver selects the short-details dialog.
     */
    public interface DriverCallback {
        void onComplete(Driver driver);
    }

    /**
     * Only asks AccountManager to log out. The screen change happens in logoutReceiver when
     * CSNotificationAccountManagerLogout arrives.
     */
    public void logout() {
        AccountManager.getInstance().logoutClient();
    }

    private void setFragment(Fragment currentFragment) {
    }


    private void replaceFragmentOnResume() {
    }

    /**
     * The first child of the content frame is mainView. Color.parseColor throws
     * IllegalArgumentException for a color string it cannot parse.
     */
    public void updateUIColors() {
        View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        root.setBackgroundColor(Color.parseColor(ColorManager.backgroundColor));
    }

    /**
     * Always shows the please_wait text in the shared non-cancelable dialog.
     */
    private void playLoadingAnimationBlocking(boolean blocking) {
        showLoadingAnimation(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.please_wait));
    }

    private void showLoadingAnimation(String loadingString) {

        // A failure to show the dialog is ignored, for example when the activity's window is gone,
        // so loading calls never stop the flow that made them.
        try {
            if (progressDialog != null) {
                progressDialog.setMessage(loadingString);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } catch (Exception e) {

        }
    }

    private void stopLoadingAnimation() {
        // Dismiss errors are ignored for the same reason as in showLoadingAnimation.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Disabled and INVISIBLE rather than GONE, so the button keeps its place in the layout while
     * hidden. Both methods do nothing when the button is null, as in tracking mode.
     */
    private void hideQuickActionsButton() {
        if (quickActionsButton != null) {
            quickActionsButton.setEnabled(false);
            quickActionsButton.setVisibility(View.INVISIBLE);
        }
    }

    private void showQuickActionsButton() {
        if (quickActionsButton != null) {
            quickActionsButton.setEnabled(true);
            quickActionsButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {

        // With no fragments on the back stack, the task moves to the background instead of
        // finishing, which keeps the activity, the map and the service binding alive.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0)
            moveTaskToBack(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 12 is handled. When the first permission is granted and the service is
        // connected, the location client is started.
        switch (requestCode) {
            case 12: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (applicationService != null)
                        applicationService.startLocationClient();
                }
                return;
            }

            default:
                break;
        }
    }
}
