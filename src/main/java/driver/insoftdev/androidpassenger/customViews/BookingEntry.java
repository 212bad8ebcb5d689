/*
 * Builds and drives one row of the booking form: a horizontal layout holding an optional icon,
 * optional choice buttons and a single-line text view, or a swipeable car picker for car-type
 * rows. initComponentsWithEntryType picks the icon, button titles and description from the entry
 * type, then builds the views, loading car types from the server first when the new car picker is
 * enabled. The setDataFrom* methods format a value into the text, clear the default-data state and
 * post the value with the entry type on the event bus. Default rows instead show placeholders,
 * follow GPS address broadcasts, or refresh pickup times on a repeating timer until
 * cancelDefaultDataUpdate stops them.
 */
package driver.insoftdev.androidpassenger.customViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.adapters.HorizontalCarPickerAdapter;
import driver.insoftdev.androidpassenger.interfaces.ArrayCallback;
import driver.insoftdev.androidpassenger.interfaces.IntegerBlock;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.EventBusManager;
import driver.insoftdev.androidpassenger.managers.GPSManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.managers.NotificationCenter;
import driver.insoftdev.androidpassenger.model.LuggageHolder;
import driver.insoftdev.androidpassenger.model.PassengersHolder;
import driver.insoftdev.androidpassenger.model.booking.CarType;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

import java.util.ArrayList;
import java.util.Date;

public class BookingEntry {

    /**
     * Entry type codes passed to initComponentsWithEntryType, kept in entryType and sent with
     * every posted booking value. Other rows find their partners with
     * bookingForm.getEntryForDataType using these same codes.
     */
    public static final int PickupAddress = 0;
    public static final int ViaAddress = 1;
    public static final int DropoffAddress = 2;
    public static final int TransportType = 3;
    public static final int PickupTime = 4;
    public static final int PickupTimeShuttle = 5;
    public static final int ReturnPickupTime = 6;
    public static final int ReturnPickupTimeShuttle = 7;
    public static final int CarType = 8;
    public static final int Luggage = 10;
    public static final int Observations = 11;
    public static final int Passengers = 12;
    public static final int RemoveReturnPickup = 13;
    public static final int ShuttleType = 14;

    /**
     * Converted from dp once, when the class loads; used as the row padding and as the gap between
     * buttons.
     */
    private static int spacing = Utilities.getPixelsFromDP(4);
    /**
     * Left margin between the icon and the first button or the text view.
     */
    private static int spaceIconText = Utilities.getPixelsFromDP(14);

    /**
     * Route checkpoint currently shown by an address row. It is null while the row shows a
     * placeholder, and it is set by setDataFromRouteCheckpoint or by a valid GPS fix.
     */
    public RouteCheckpoint attachedCheckpoint;

    public LinearLayout entryLayout;
    public int entryType;
    boolean hasMultipleLines;
    /**
     * Set by setDataFromMyLocation. It lets cancelDefaultDataUpdate know that a GPS address
     * receiver may still need unregistering.
     */
    public boolean hasDefaultAsCurrentLocation;
    public BookingFormView bookingForm;
    /**
     * True while the row shows a placeholder or an automatically chosen value; every setDataFrom*
     * method and cancelDefaultDataUpdate clear it. The pickup-time rows read it on the return row
     * to decide whether to refresh that row.
     */
    public boolean hasDefaultData;
    public int viaIndex;

    boolean isEditable;
    boolean isSelected;
    String entryDescription;
    String currentEntryText;
    Context context;
    ImageView iconButton;
    TextView textView;
    /**
     * Filled in title order, so for the ASAP/LATER pickup time row index 0 is ASAP and index 1 is
     * LATER; updateDefaultData and setDataFromDate rely on these positions.
     */
    ArrayList<Button> specialButtons = new ArrayList<>();
    private View firstEntryView;
    /**
     * Set for the transport and shuttle type rows. Those rows get no text view, and their buttons
     * share the row width.
     */
    private boolean hasNoText;

    private BroadcastReceiver newCurrentLocationReceiver;
    private CountDownTimer updateTimer;
    LinearLayoutManager carPickerLayoutManager;
    HorizontalCarPickerAdapter carPickerAdapter;

    SnappyRecyclerView carPickerRecyclerView;

    /**
     * context and bookingForm are stored before anything else because the view builders use them.
     * iconImageDrawable stays -1 when the type has no icon, and addIconButton then skips the icon.
     * Types without a case here, such as Observations, get no icon, no buttons and an empty
     * description, but still get a text view.
     */
    public void initComponentsWithEntryType(int entryType, BookingFormView bookingForm, Context context) {

        this.context = context;
        this.bookingForm = bookingForm;

        int iconImageDrawable = -1;
        this.entryDescription = "";

        ArrayList<String> specialButtonsTitles = new ArrayList<>();

        switch (entryType) {

            case PickupAddress:
                iconImageDrawable = R.drawable.start_icon;
                this.entryDescription = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.pickup_address) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.add_via_swipe_tooltip);
                break;
            case ViaAddress:
                iconImageDrawable = R.drawable.via_icon;
                this.entryDescription = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.via_address) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.remove_via_swipe_tooltip);
                break;
            case DropoffAddress:
                iconImageDrawable = R.drawable.finish_icon;
                this.entryDescription = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.dropoff_address);
                break;
            case ShuttleType:

                specialButtonsTitles.add(BookingFormView.CSBookingFormShuttleTypeFromAirport);
                specialButtonsTitles.add(BookingFormView.CSBookingFormShuttleTypeToAirport);
                specialButtonsTitles.add(BookingFormView.CSBookingFormShuttleTypeNormal);

                this.entryDescription = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.shuttle_type);
                hasNoText = true;
                break;

            case TransportType:

                specialButtonsTitles.add(BookingFormView.CSBookingFormBookingTypePrivate);
                specialButtonsTitles.add(BookingFormView.CSBookingFormBookingTypeShuttle);

                this.entryDescription = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.transport_type);
                hasNoText = true;
                break;
            case PickupTime:

                // With the newer time picker the row shows ASAP and LATER buttons and no icon; the
                // older picker shows only the clock icon.
                if (!AppSettings.getInstance().CSUseOldTimePicker) {
                    specialButtonsTitles.add(LocalizationManager.getLocalizedString(R.string.asap).toUpperCase());
                    specialButtonsTitles.add(LocalizationManager.getLocalizedString(R.string.later).toUpperCase());
                }
                else {
                    iconImageDrawable = R.drawable.time_icon;
                }

                this.entryDescription = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.pickup_time) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.add_return_booking_swipe_tooltip);
                break;
            case PickupTimeShuttle:

                iconImageDrawable = R.drawable.time_icon;

                this.entryDescription = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.pickup_time);
                break;
            case ReturnPickupTime:

                iconImageDrawable = R.drawable.history_icon;

                specialButtonsTitles.add(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.LATER));

                this.entryDescription = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.return_pickup_time) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.remove_return_booking_swipe_tooltip);
                break;
            case ReturnPickupTimeShuttle:

                iconImageDrawable = R.drawable.history_icon;

                this.entryDescription = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.return_pickup_time) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.remove_return_booking_swipe_tooltip);
                break;
            case CarType:

                iconImageDrawable = R.drawable.car_icon;

                this.entryDescription = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.car_type_and_passengers);
                break;
            case Luggage:
                iconImageDrawable = R.drawable.luggage_icon;
                this.entryDescription = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.luggage);
                break;
            case Passengers:
                iconImageDrawable = R.drawable.passenger_icon;
                this.entryDescription = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.number_of_passengers);
                break;

        }

        // Must be stored before initComponents runs, because initComponents checks entryType to
        // decide whether to build the car picker.
        this.entryType = entryType;
        this.initComponents(iconImageDrawable, specialButtonsTitles);
    }

    private void initComponents(int iconImageDrawable) {
        this.initComponents(iconImageDrawable, null);
    }

    /**
     * The plain row is built through createNormalEntry so the same steps can run either right away
     * or as the fallback after a failed car type fetch. The car picker path is asynchronous, so
     * entryLayout may still be empty when this method returns.
     */
    private void initComponents(final int iconImageDrawable, final ArrayList<String> specialButtonTitles) {

        RelativeLayout.LayoutParams entryParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        entryLayout = new LinearLayout(context);
        entryLayout.setPadding(spacing, spacing, spacing, spacing);
        entryLayout.setBackgroundColor(Color.TRANSPARENT);
        entryLayout.setOrientation(LinearLayout.HORIZONTAL);
        entryLayout.setLayoutParams(entryParams);

        // Order matters: addSpecialButtonsWithTitles reads iconButton to choose the first button's
        // margin. The text is then reset to empty so that currentEntryText starts as "".
        final SQResult createNormalEntry = new SQResult() {
            @Override
            public void onComplete() {

                // add icon button if exists
                BookingEntry.this.addIconButton(iconImageDrawable);

                //add special buttons if any
                BookingEntry.this.addSpecialButtonsWithTitles(specialButtonTitles);

                //add text view
                if (!BookingEntry.this.hasNoText)
                    BookingEntry.this.addTextView();

                //start with empty text
                BookingEntry.this.setEntryText("");
            }
        };

        // Only the car type row fetches server data, and only while the static CSUseOldCarPicker
        // flag is off; every other row is built synchronously.
        if (entryType == CarType && !AppSettings.CSUseOldCarPicker)
        {
            AccountManager.getInstance().getCarTypes(AccountManager.getInstance().Client, new ArrayCallback() {
                @Override
                public void onComplete(String error, ArrayList results) {

                    // A car picker is built only for a successful, non-empty result; anything else
                    // falls through to the plain row.
                    if (error.equals(SQError.NoErr) && results.size() > 0)
                    {
                        final ArrayList<CarType> cars = results;

                        // Clipping is turned off on the row and the list, presumably so that car
                        // items can draw beyond their bounds.
                        entryLayout.setClipChildren(false);

                        BookingEntry.this.carPickerLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                        BookingEntry.this.carPickerRecyclerView = new SnappyRecyclerView(context);
                        BookingEntry.this.carPickerAdapter = new HorizontalCarPickerAdapter(cars, BookingEntry.this.carPickerRecyclerView);
                        BookingEntry.this.carPickerRecyclerView.setLayoutManager(BookingEntry.this.carPickerLayoutManager);
                        BookingEntry.this.carPickerRecyclerView.setAdapter(BookingEntry.this.carPickerAdapter);
                        BookingEntry.this.carPickerRecyclerView.setBackgroundColor(Color.TRANSPARENT);
                        BookingEntry.this.carPickerRecyclerView.setClipToPadding(false);
                        BookingEntry.this.carPickerRecyclerView.setClipChildren(false);

                        // Runs after the first layout pass and then removes itself, so the start
                        // position is set only once. It looks for the saved car's id_type in the
                        // list; if no saved car matches, index stays 0.
                        BookingEntry.this.carPickerRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {

                                int index = 0;

                                CarType lastSelectedCar = DefaultsManager.getLastSelectedCar();

                                if (lastSelectedCar != null) {
                                    for(CarType someCar : cars) {
                                        if (someCar.id_type.equals(lastSelectedCar.id_type)) {
                                            index = cars.indexOf(someCar);
                                            break;
                                        }
                                    }
                                }

                                // start near the middle of the looping list, aligned to the first car
                                final int position = (5000 - 5000 % cars.size()) + index;

                                // Jumps straight to the position. After 100 ms, scrollToView is
                                // called with that item's view, which findViewByPosition can only
                                // return once the item has been laid out.
                                BookingEntry.this.carPickerRecyclerView.scrollToPosition(position);

                                new CountDownTimer(100, 100) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {

                                    }

                                    @Override
                                    public void onFinish() {
                                        BookingEntry.this.carPickerRecyclerView.scrollToView(BookingEntry.this.carPickerLayoutManager.findViewByPosition(position));
                                    }
                                }.start();

                                BookingEntry.this.carPickerRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });

                        BookingEntry.this.carPickerRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                super.onScrolled(recyclerView, dx, dy);

                                Log.i("Scroll", "Scrolled " + dx + " " + dy);
                            }
                        });

                        // Each time the picker settles on a car, that car is posted as the car
                        // type value and saved as the last selected car. The next picker then
                        // opens on the same car.
                        BookingEntry.this.carPickerRecyclerView.setOnItemFocusListener(new IntegerBlock() {
                            @Override
                            public void onComplete(Integer carIndex) {

                                EventBusManager.postNewBookingData(cars.get(carIndex), BookingEntry.this.entryType, 0);

                                DefaultsManager.setLastSelectedCar(cars.get(carIndex));
                            }
                        });

                        int selectorHeight;

                        // Tablets use the larger dimen resource for the picker height; the list
                        // fills the row width.
                        if (AppSettings.isTablet)
                        {
                            selectorHeight = (int) context.getResources().getDimension(R.dimen.horizontal_car_picker_large_height);
                        }
                        else
                        {
                            selectorHeight = (int) context.getResources().getDimension(R.dimen.horizontal_car_picker_small_height);
                        }

                        LinearLayout.LayoutParams listParams;

                        listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, selectorHeight);

                        BookingEntry.this.entryLayout.addView(BookingEntry.this.carPickerRecyclerView, listParams);
                    }
                    else
                    {
                        // The flag is static, so after one failed fetch every later car type row
                        // is built as a plain row with the car icon. setDataFromDefaultData also
                        // uses this flag.
                        AppSettings.CSUseOldCarPicker = true;
                        createNormalEntry.onComplete();
                        GlobalNotifier.displayWarningMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.fetch_car_types_error) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error));
                        return;
                    }
                }
            });
        }
        else
        {
            createNormalEntry.onComplete();
        }
    }

    /**
     * Does nothing unless the car picker was built. It repeats the jump-then-delayed-scrollToView
     * sequence used at first layout, so position should be in the same looping range.
     */
    public void scrollToPositon(final int position) {
        
        if (carPickerRecyclerView != null) {
            carPickerRecyclerView.scrollToPosition(position);

            new CountDownTimer(100, 100) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    BookingEntry.this.carPickerRecyclerView.scrollToView(BookingEntry.this.carPickerLayoutManager.findViewByPosition(position));
                }
            }.start();
        }
    }

    /**
     * The icon is 45 dp on tablets and 32 dp otherwise, tinted with the controls colour. It gets a
     * fresh view id.
     */
    private void addIconButton(int iconImageDrawable)
    {
        if (iconImageDrawable != -1)
        {
            this.iconButton = new ImageView(context);
            this.iconButton.setImageResource(iconImageDrawable);
            this.iconButton.setScaleType(ImageView.ScaleType.FIT_XY);

            ColorManager.setColorForImageView(iconButton, ColorManager.controlsColor);

            this.iconButton.setId(Utilities.getNextViewID());

            int iconSize;

            if (AppSettings.isTablet)
                iconSize = 45;
            else
                iconSize = 32;

            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(Utilities.getPixelsFromDP(iconSize), Utilities.getPixelsFromDP(iconSize));
            iconParams.leftMargin = spacing;

            entryLayout.addView(this.iconButton, iconParams);
        }
    }

    /**
     * A null list adds nothing. Rows with text get fixed-size buttons (90x45 dp tablet, 65x32 dp
     * phone). Rows without text give each button width 0 and weight 1 against a weight sum equal
     * to the button count, so two buttons each take half the row.
     */
    private void addSpecialButtonsWithTitles(ArrayList<String> specialButtonTitles)
    {
        if (specialButtonTitles != null) {

            int buttonWidth = 0;
            int buttonHeight = 0;
            if (!hasNoText)
            {
                if (AppSettings.isTablet)
                {
                    buttonWidth = Utilities.getPixelsFromDP(90);
                    buttonHeight = Utilities.getPixelsFromDP(45);
                }
                else
                {
                    buttonWidth = Utilities.getPixelsFromDP(65);
                    buttonHeight = Utilities.getPixelsFromDP(32);
                }
            }
            else
            {
                if (AppSettings.isTablet)
                {
                    buttonHeight = Utilities.getPixelsFromDP(45);
                }
                else
                {
                    buttonHeight = Utilities.getPixelsFromDP(32);
                }

                entryLayout.setWeightSum(specialButtonTitles.size());
            }


            for (String specialButtonTitle : specialButtonTitles)
            {
                Button specialButton = new Button(context);
                specialButton.setText(specialButtonTitle);
                ColorManager.setColorForTextViewButton(specialButton, ColorManager.controlsColor);
                specialButton.setId(Utilities.getNextViewID());
                // Button text is 5 sp smaller than the form text size.
                specialButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFormTextSize() - 5);
                specialButton.setTypeface(ColorManager.appFont_bold, Typeface.NORMAL);
                specialButton.setPadding(Utilities.getPixelsFromDP(2), Utilities.getPixelsFromDP(2), Utilities.getPixelsFromDP(2), Utilities.getPixelsFromDP(2));

                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);

                // Only the first button, and only when an icon exists, gets the wider icon gap.
                if (specialButtons.size() == 0 && iconButton != null)
                    buttonParams.leftMargin = spaceIconText; // space between icon and special button
                else
                    buttonParams.leftMargin = spacing; // space between buttons

                if (hasNoText)
                {
                    buttonParams.weight = 1;
                }

                entryLayout.addView(specialButton, buttonParams);

                specialButtons.add(specialButton);
            }
        }
    }

    /**
     * The text view is single line and MATCH_PARENT, so it fills the space left after the icon and
     * buttons.
     */
    private void addTextView()
    {
        this.textView = new TextView(context);
        this.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFormTextSize());
        this.textView.setSingleLine();
        this.textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        this.textView.setTypeface(ColorManager.appFont_bold, Typeface.BOLD);
        this.textView.setTextColor(Color.parseColor(ColorManager.textColor));
        this.textView.setId(Utilities.getNextViewID());


        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.leftMargin = spaceIconText;

        entryLayout.addView(this.textView, textViewParams);
    }

    /**
     * When the row has no text view (transport and shuttle type rows), the text is dropped and
     * currentEntryText is not updated.
     */
    public void setEntryText(String text)
    {
        if (this.textView != null) {
            this.textView.setText(text);
            this.currentEntryText = text;
        }
    }

    /**
     * Reads the displayed text rather than currentEntryText, so it depends on the text view
     * existing.
     */
    public String getEntryText()
    {
       return this.textView.getText().toString();
    }

    /**
     * Fills the row from the last GPS fix right away, then registers for new-address broadcasts so
     * later fixes keep updating it.
     */
    public void startListeningForCurrentLocationUpdates() {
        setDataFromMyLocation();
        scheduleListenForCurrentLocationUpdate();
    }

    /**
     * Resets the row to its default. The row is marked as default and its checkpoint detached,
     * then each type applies its own placeholder, saved default, GPS address or timer. Branches
     * that call cancelDefaultDataUpdate or a setDataFrom* method clear hasDefaultData again, so
     * those rows end up not counting as default.
     */
    public void setDataFromDefaultData(){

        this.attachedCheckpoint = null;
        hasDefaultData = true;

        if (this.entryType == PickupAddress)
        {
            if (BookingManager.getInstance().bookingObj.isShuttleTransport) {

                // toAirport is a nullable Boolean. Only an explicit false (trip from the airport)
                // shows the airport pickup placeholder; null or true shows the plain address
                // placeholder.
                if (BookingManager.getInstance().toAirport != null && !BookingManager.getInstance().toAirport) {
                    this.setEntryText(BookingFormView.CSBookingFormPlaceholderPickupAirport);
                }
                else {
                    this.setEntryText(BookingFormView.CSBookingFormPlaceholderPickupAddress);
                }

                // Posting null with the entry type clears this stop from the booking data while
                // the row shows a placeholder.
                EventBusManager.postNewBookingData(null, entryType, 0);

                this.cancelDefaultDataUpdate();
            }
            else
            {
                RouteCheckpoint defaultPickupAddress = DefaultsManager.getDefaultCheckpoint(PickupAddress);

                if (defaultPickupAddress == null) {
                    // start listening for current location updates
                    startListeningForCurrentLocationUpdates();
                }
                else {
                    // A saved default holding this marker text means "use current location", so
                    // the row follows GPS instead of showing the stored address.
                    if (defaultPickupAddress.address.equals("CSDefaultsDefaultAddressCurrentLocation")) {
                        defaultPickupAddress.isMyLocation = true;
                        // start listening for current location updates
                        startListeningForCurrentLocationUpdates();
                    }
                    else
                        setDataFromRouteCheckpoint(defaultPickupAddress);
                }
            }
        }
        else if (this.entryType == ViaAddress)
        {
            this.setEntryText(BookingFormView.CSBookingFormPlaceholderVia);
        }
        else if (this.entryType == DropoffAddress)
        {
            if (BookingManager.getInstance().bookingObj.isShuttleTransport) {

                // Mirrors the pickup case: only an explicit true (trip to the airport) shows the
                // airport dropoff placeholder.
                if (BookingManager.getInstance().toAirport != null && BookingManager.getInstance().toAirport) {
                    this.setEntryText(BookingFormView.CSBookingFormPlaceholderDropoffAirport);
                }
                else {
                    this.setEntryText(BookingFormView.CSBookingFormPlaceholderDropoffAddress);
                }

                EventBusManager.postNewBookingData(null, entryType, 0);

                this.cancelDefaultDataUpdate();
            }
            else
            {
                this.attachedCheckpoint = null;

                RouteCheckpoint defaultDropoffAddress = DefaultsManager.getDefaultCheckpoint(DropoffAddress);

                if (defaultDropoffAddress == null)
                {
                    // With no saved dropoff, the taxi regime setting chooses which placeholder
                    // text appears.
                    if (AppSettings.getInstance().CSEnableTaxiRegime && !BookingManager.getInstance().bookingObj.isShuttleTransport)
                        this.setEntryText(BookingFormView.CSBookingFormPlaceholderDropoffTaxiRegime);
                    else
                        this.setEntryText(BookingFormView.CSBookingFormPlaceholderDropoffAddress);
                }
                else
                {
                    if (defaultDropoffAddress.address.equals("CSDefaultsDefaultAddressCurrentLocation")) {
                        // start listening for current location updates
                        startListeningForCurrentLocationUpdates();
                    }
                    else
                        setDataFromRouteCheckpoint(defaultDropoffAddress);
                }
            }
        }
        else if (this.entryType == TransportType)
        {
            if (!hasDefaultData)
                return;

            // The CSShuttleDefault setting picks which title is selected; setDataFromString
            // highlights the button whose text matches that title.
            String selectedBtnTitle = AppSettings.getInstance().CSShuttleDefault ? BookingFormView.CSBookingFormBookingTypeShuttle : BookingFormView.CSBookingFormBookingTypePrivate;
            this.setDataFromString(selectedBtnTitle);
        }
        else if (this.entryType == ShuttleType)
        {
            if (!hasDefaultData)
                return;

            this.setDataFromString(BookingFormView.CSBookingFormShuttleTypeFromAirport);
        }
        else if (this.entryType == Passengers)
        {
            if (!hasDefaultData)
                return;

            // Default party is one adult, no children or infants, no wheelchair.
            PassengersHolder pHolder = new PassengersHolder();
            pHolder.passengers = 1;
            pHolder.children = 0;
            pHolder.infants = 0;
            pHolder.wheelchair = false;

            this.setDataFromPassengers(pHolder);

        }
        else if (this.entryType == Luggage)
        {
            if (!hasDefaultData)
                return;

            LuggageHolder lHolder = new LuggageHolder();
            lHolder.checkin_luggage = 0;
            lHolder.hand_luggage = 0;

            this.setDataFromLuggage(lHolder);
        }
        else if (this.entryType == PickupTime)
        {
            // Pickup time defaults to a value that refreshes every 60 seconds and is also filled
            // in immediately.
            scheduleDefaultDataUpdate(60, true);
        }
        else if (this.entryType == PickupTimeShuttle)
        {
            this.setEntryText(BookingFormView.CSBookingFormPlaceholderPickupTime);
            EventBusManager.postNewBookingData(null, entryType, 0);
        }
        else if (this.entryType == ReturnPickupTime)
        {
           scheduleDefaultDataUpdate(60, true);
        }
        else if (this.entryType == ReturnPickupTimeShuttle)
        {
            this.setEntryText(BookingFormView.CSBookingFormPlaceholderReturnPickupTime);
            EventBusManager.postNewBookingData(null, entryType, 0);
        }
        else if (this.entryType == CarType && !AppSettings.CSUseOldCarPicker)
        {

        }
    }

    public void setDataFromRouteCheckpoint(RouteCheckpoint checkpoint)
    {
        setDataFromRouteCheckpoint(checkpoint, true);
    }

    /**
     * checkpoint must not be null, because it is dereferenced before anything else. Choosing an
     * address stops any GPS receiver or timer, so later location broadcasts no longer overwrite
     * it. Callers that pass false update only the row and post nothing.
     */
    public void setDataFromRouteCheckpoint(RouteCheckpoint checkpoint, boolean sendBroadcastNotification)
    {
        this.attachedCheckpoint = checkpoint;
        checkpoint.setRouteCheckpointTypeFromBookingEntry(this);
        hasDefaultData = false;
        this.setEntryText(checkpoint.address);
        this.cancelDefaultDataUpdate();

        if (sendBroadcastNotification)
            EventBusManager.postNewBookingData(this.attachedCheckpoint, entryType, 0);
    }

    public void setDataFromCarType(CarType carTypeRecord)
    {
        setDataFromCarType(carTypeRecord, true);
    }

    public void setDataFromCarType(CarType carTypeRecord, boolean sendBroadcastNotification)
    {
        hasDefaultData = false;
        // Shown as car name, separator, then the localized max passengers label followed by the
        // seat count.
        this.setEntryText(carTypeRecord.car_type + " | " + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.max_passengers) + " " + carTypeRecord.seats_number);
        this.cancelDefaultDataUpdate();

        if(sendBroadcastNotification)
            EventBusManager.postNewBookingData(carTypeRecord, entryType, 0);
    }

    public void setDataFromDate(Date someDate)
    {
        setDataFromDate(someDate, true);
    }

    /**
     * A null date shows a warning and leaves the row unchanged.
     */
    public void setDataFromDate(Date someDate, boolean sendBroadcastNotification)
    {
        if (someDate == null)
        {
            GlobalNotifier.displayWarningMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error));
            return;
        }

        hasDefaultData = false;
        this.cancelDefaultDataUpdate();
        setEntryText(Utilities.getNiceStringFromDate(someDate));

        if (sendBroadcastNotification)
            EventBusManager.postNewBookingData(someDate, entryType, 0);

        // A chosen pickup date highlights LATER, and a chosen return date renames the return row's
        // button to LATER. The size checks cover rows built without those buttons, such as the
        // older time picker.
        if (entryType == PickupTime && specialButtons.size() > 1)
        {
            setButtonSelected(specialButtons.get(1)); // later button selected
        }
        else if (entryType == ReturnPickupTime && specialButtons.size() > 0)
        {
            specialButtons.get(0).setText(LocalizationManager.getLocalizedString(R.string.later).toUpperCase());
        }

        // A return time still on its default is recomputed through setDataFromDefaultData when the
        // outbound pickup time changes; a return time the user chose stays as it is.
        if (entryType == PickupTime)
        {
            BookingEntry returnPickupEntry = bookingForm.getEntryForDataType(ReturnPickupTime);
            if (returnPickupEntry != null && returnPickupEntry.hasDefaultData) {
                returnPickupEntry.setDataFromDefaultData();
            }
        }
    }

    /**
     * Only address rows react. A valid fix is marked as current location and attached, and the row
     * stops counting as default. The GPS receiver stays registered, so later broadcasts keep
     * replacing the address until cancelDefaultDataUpdate runs.
     */
    public void setDataFromMyLocation()
    {
        if (this.entryType == PickupAddress || this.entryType == DropoffAddress || this.entryType == ViaAddress) {

            this.hasDefaultAsCurrentLocation = true;

            RouteCheckpoint currentLocationCheckpoint = GPSManager.getInstance().getLastCheckpoint();
            if (currentLocationCheckpoint != null && currentLocationCheckpoint.isValid())
            {
                currentLocationCheckpoint.isMyLocation = true;

                // address seems familiar, so just exit
                if (currentLocationCheckpoint.isEqualToCheckpoint(this.attachedCheckpoint) && getEntryText().equals(GPSManager.getInstance().lastKnownDeviceAddress)) {
                    return;
                }

                this.attachedCheckpoint = currentLocationCheckpoint;
                this.attachedCheckpoint.setRouteCheckpointTypeFromBookingEntry(this);
                this.hasDefaultData = false;
                this.setEntryText(currentLocationCheckpoint.address);
                EventBusManager.postNewBookingData(this.attachedCheckpoint, this.entryType, 0);
            }
            else
            {
                // Without a usable fix the row shows the select-pickup prompt for any address
                // type, and the attached checkpoint is left as it was.
                this.setEntryText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.select_pickup));
            }
        }
    }

    /**
     * A null holder shows a warning and changes nothing. Example: 2 adults, 1 child, 0 infants and
     * wheelchair true give "2 <pass> | 1 <chld> | <wheelchair>". The adult count always appears,
     * while zero children or infants are left out.
     */
    public void setDataFromPassengers(PassengersHolder passengers)
    {
        if (passengers == null)
        {
            GlobalNotifier.displayWarningMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error));
            return;
        }

        this.hasDefaultData = false;
        this.cancelDefaultDataUpdate();


        String passengersFormat = "";


        passengersFormat += (passengers.passengers + " " + LocalizationManager.getLocalizedString(R.string.pass));

        if (passengers.children > 0)
        {
            passengersFormat += (" | " + passengers.children + " " + LocalizationManager.getLocalizedString(R.string.chld));
        }

        if (passengers.infants > 0)
        {
            passengersFormat += (" | "+ passengers.infants + " " + LocalizationManager.getLocalizedString(R.string.inf));
        }

        // wheelchair is a nullable Boolean; null counts as no wheelchair.
        passengersFormat += (passengers.wheelchair == null || !passengers.wheelchair) ? "" : (" | " + LocalizationManager.getLocalizedString(R.string.wheelchair));

        this.setEntryText(passengersFormat);

        EventBusManager.postNewBookingData(passengers, this.entryType, 0);
    }

    /**
     * A null holder shows a warning and changes nothing. Example: 2 check-in and 1 hand bags give
     * "<Extra> 2 <large> | 1 <small>". 0 and 0 give the no-extra-luggage text followed by a
     * trailing space, because the empty format string is appended.
     */
    public void setDataFromLuggage(LuggageHolder luggage)
    {
        if (luggage == null)
        {
            GlobalNotifier.displayWarningMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error));
            return;
        }

        this.hasDefaultData = false;
        this.cancelDefaultDataUpdate();


        String luggageFormat = "";
        String checkinString = "";
        String handBagString = "";


        if (luggage.checkin_luggage > 0)
        {
            checkinString += (luggage.checkin_luggage + " " + LocalizationManager.getLocalizedString(R.string.large));
        }

        if (luggage.hand_luggage > 0)
        {
            handBagString += (luggage.hand_luggage + " " + LocalizationManager.getLocalizedString(R.string.small));
        }

        if (!checkinString.equals(""))
        {
            luggageFormat += checkinString;
        }

        if (!handBagString.equals(""))
        {
            if (!luggageFormat.equals(""))
            {
                luggageFormat += (" | ");
            }

            luggageFormat += handBagString;
        }

        if (!luggageFormat.equals(""))
        {
            luggageFormat = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.extra) + " " + luggageFormat;
        }
        else
        {
            luggageFormat = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.no_extra_luggage) + " " + luggageFormat;
        }

        this.setEntryText(luggageFormat);

        // Unlike the passenger row, this post passes the extra false argument, as
        // setDataFromString also does.
        EventBusManager.postNewBookingData(luggage, this.entryType, 0, false);
    }

    /**
     * Shows and posts a plain text value. For the transport and shuttle type rows, the text view
     * is absent, so the visible effect is the button highlight.
     */
    public void setDataFromString(String someString)
    {
        this.hasDefaultData = false;
        this.cancelDefaultDataUpdate();
        this.setEntryText(someString);
        EventBusManager.postNewBookingData(someString, this.entryType, 0, false);

        if (this.entryType == TransportType || this.entryType == ShuttleType)
        {
            // The selection is matched by button title, so someString must equal a button title
            // exactly for any button to highlight.
            for (Button someButton : this.specialButtons)
            {
                if (someButton.getText().toString().equals(someString)) {
                    this.setButtonSelected(someButton);
                }
            }
        }

        // Changing shuttle direction resets the pickup and dropoff rows to their defaults. Their
        // shuttle placeholders depend on toAirport, so they can switch between airport and address
        // wording.
        if (this.entryType == ShuttleType)
        {
            BookingEntry pickupEntry = bookingForm.getEntryForDataType(PickupAddress);
            if (pickupEntry != null) {
                pickupEntry.setDataFromDefaultData();
            }

            BookingEntry dropoffEntry = bookingForm.getEntryForDataType(DropoffAddress);
            if (dropoffEntry != null) {
                dropoffEntry.setDataFromDefaultData();
            }
        }
    }

    /**
     * Registers at most one receiver per row. The receiver stays registered until
     * cancelDefaultDataUpdate unregisters it, which happens only while hasDefaultAsCurrentLocation
     * is set.
     */
    private void scheduleListenForCurrentLocationUpdate() {

        if (newCurrentLocationReceiver == null)
        {
            newCurrentLocationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    BookingEntry.this.setDataFromMyLocation();
                }
            };

            NotificationCenter.registerReceiver(newCurrentLocationReceiver, NotificationCenter.CSGPSManagerNewAddress);
        }
    }

    /**
     * The timer is created only when none exists. Its single countdown lasts interval seconds (60
     * gives 60000 ms), and onFinish updates then restarts it, so it fires every interval seconds
     * until cancelled. The immediate call passes false to mark a non-automatic update.
     */
    private void scheduleDefaultDataUpdate(int interval, boolean repeats) {

        if (updateTimer == null) {
            updateTimer = new CountDownTimer(interval * 1000, interval * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    BookingEntry.this.updateDefaultData();

                    updateTimer.start();
                }
            };

            updateTimer.start();
        }

        updateDefaultData(false);
    }

    public void updateDefaultData() {
        updateDefaultData(true);
    }

    /**
     * Skipped entirely while a payment or a booking post is in progress, so the displayed and
     * posted times don't change during those operations. Timer-driven calls pass true, which is
     * forwarded with the posted date.
     */
    public void updateDefaultData(boolean isAutomaticUpdate) {

        if (BookingManager.getPaymentManager().paymentInProgress || BookingManager.getInstance().postingInProgress)
            return;

        Date postedDate = null;

        if (entryType == PickupTime) {

            Button selectedButton = null;

            Date pickupDate = Utilities.getDateFromString(BookingManager.getInstance().bookingObj.Booking.pickup_time);
            Date minimumPickupDate = BookingManager.getMinimumPickupDate();

            // A default row shows the minimum pickup date with the first button (ASAP) selected.
            // Otherwise it shows the booking's stored pickup_time with the second button (LATER)
            // selected. With fewer buttons, selectedButton stays null and setButtonSelected does
            // nothing.
            if (hasDefaultData) {
                if (specialButtons.size() > 0) {
                    selectedButton = specialButtons.get(0); // ASAP button selected
                }

                this.setEntryText(Utilities.getNiceStringFromDate(minimumPickupDate));

            } else {
                if (specialButtons.size() > 1) {
                    selectedButton = specialButtons.get(1); // later button selected
                }

                this.setEntryText(Utilities.getNiceStringFromDate(pickupDate));
            }

            this.setButtonSelected(selectedButton);

            // In this branch the minimum pickup date is posted whether or not the row is on its
            // default.
            postedDate = minimumPickupDate;
            // The pickup refresh cascades to the return row only while the return row is still on
            // its default.
            BookingEntry returnPickupEntry = bookingForm.getEntryForDataType(ReturnPickupTime);
            if (returnPickupEntry != null && returnPickupEntry.hasDefaultData) {
                returnPickupEntry.updateDefaultData();
            }

        } else if (entryType == ReturnPickupTime) {

            String quickButtonTitle = "";

            Date returnPickupDate = BookingManager.getInstance().getQuickReturnDate();

            // With a quick return date, the button reads QUICK while the row is default and LATER
            // otherwise. The text shows just the hour when the outbound pickup is still default
            // (ASAP), and the full date otherwise. Without a date the row shows an estimating
            // message and posts null.
            if (returnPickupDate != null)
            {
                BookingEntry pickupTimeEntry = bookingForm.getEntryForDataType(PickupTime);

                if (hasDefaultData)
                {
                    quickButtonTitle = LocalizationManager.getLocalizedString(R.string.quick).toUpperCase();
                }
                else
                {
                    quickButtonTitle = LocalizationManager.getLocalizedString(R.string.later).toUpperCase();
                }

                if (pickupTimeEntry.hasDefaultData)
                {
                    this.setEntryText(""+ Utilities.getHourStringFromDate(returnPickupDate));
                }
                else
                {
                    this.setEntryText(""+Utilities.getNiceStringFromDate(returnPickupDate));
                }
            }
            else
            {
                quickButtonTitle = LocalizationManager.getLocalizedString(R.string.quick).toUpperCase();
                this.setEntryText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.estimating) + "...");
            }

            if (specialButtons.size() > 0) {
                specialButtons.get(0).setText(quickButtonTitle); // set button text to QUICK or LATER
            }

            postedDate = returnPickupDate;
        }

        EventBusManager.postNewBookingData(postedDate, entryType, 0, isAutomaticUpdate);
    }

    /**
     * Stops the repeating time refresh and drops the timer. It also unregisters the GPS receiver,
     * but only for rows that took their default from the current location. Both default flags end
     * up false.
     */
    public void cancelDefaultDataUpdate() {

        if (updateTimer != null) {
            updateTimer.cancel();
            // Cleared so that scheduleDefaultDataUpdate starts a new timer next time.
            updateTimer = null;
        }

        if (this.hasDefaultAsCurrentLocation && this.newCurrentLocationReceiver != null) {
            NotificationCenter.unregisterReceiver(this.newCurrentLocationReceiver);
            this.newCurrentLocationReceiver = null;
        }

        this.hasDefaultAsCurrentLocation = false;
        hasDefaultData = false;
    }

    /**
     * A null argument does nothing. The chosen button is shown at full opacity and every other
     * button is dimmed to 0.55. Buttons are compared by title, so a button with the same text as
     * the chosen one is never dimmed.
     */
    public void setButtonSelected(Button button)
    {
        if (button != null) {
            button.setAlpha(1.0f);

            for(Button someButton : this.specialButtons)
            {
                if (!someButton.getText().equals(button.getText()))
                {
                    setButtonUnselected(someButton);
                }
            }
        }
    }

    public void setButtonUnselected(Button button)
    {
        if (button != null) {
            button.setAlpha(0.55f);
        }
    }

}
