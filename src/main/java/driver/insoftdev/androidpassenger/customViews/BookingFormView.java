/*
 * Builds and drives a booking form: a vertical stack of BookingEntry rows inside a caller-supplied
 * RelativeLayout, whose rows are added, reordered and removed according to AppSettings flags,
 * booking mode and user gestures. bookingEntriesArray mirrors the child order of linearFormLayout,
 * and every positional insert relies on that match. Changes come in through NotificationCenter
 * broadcasts and BookingDataHolder events on the default EventBus, and user choices go out through
 * the entry setters, BookingManager and EventBusManager. Callers set bottomOffsetView, then call
 * initComponents, which registers the listeners and builds the first rows;
 * removeNotificationListeners undoes the registration.
 */
package driver.insoftdev.androidpassenger.customViews;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;

import de.greenrobot.event.EventBus;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.fragments.AddressSelectorDialogFragment;
import driver.insoftdev.androidpassenger.gestures.GestureListener;
import driver.insoftdev.androidpassenger.interfaces.ArrayCallback;
import driver.insoftdev.androidpassenger.interfaces.BoolBlock;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.BookingDataHolder;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.EventBusManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.managers.NotificationCenter;
import driver.insoftdev.androidpassenger.managers.POIManager;
import driver.insoftdev.androidpassenger.managers.commander.MultiplePickerView;
import driver.insoftdev.androidpassenger.model.LuggageHolder;
import driver.insoftdev.androidpassenger.model.PassengersHolder;
import driver.insoftdev.androidpassenger.model.booking.CarType;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class BookingFormView {
    /**
     * Rows in the same top-to-bottom order as the children of linearFormLayout; addEntry inserts
     * into both at one index, and every indexOf-plus-one placement depends on the two staying
     * aligned.
     */
    ArrayList<BookingEntry> bookingEntriesArray;
    RelativeLayout mainView;
    Context context;
    /**
     * Shared guard for addEntries and addSecondaryEntries: while one of them is building, a second
     * call to either returns without adding rows.
     */
    boolean formIsBuilding;
    /**
     * Tracks whether the form has been moved off screen. The price-view receiver reads it and
     * leaves a hidden form where it is, and the show and hide methods use it so repeated calls do
     * nothing.
     */
    private boolean isHidden;

    public static final int inset = 0;
    public static final int spacing = 5;

    public LinearLayout linearFormLayout;
    /**
     * Must be assigned before initComponents, which places the form directly above this view by
     * its id.
     */
    public View bottomOffsetView;
    private BroadcastReceiver routeIncompleteReceiver;
    private BroadcastReceiver routeCompleteReceiver;
    private BroadcastReceiver priceRequestFinishedReceiver;
    private BroadcastReceiver taxiRegimeBookingReceiver;
    private BroadcastReceiver priceViewWillShowReceiver;
    private BroadcastReceiver newShuttleIntervalsReceiver;

    /**
     * Placeholder texts resolved once when the class loads. selectAddressForBookingEntry compares
     * an entry's text against some of them to tell an empty address row from a filled one.
     */
    public static final String CSBookingFormPlaceholderDropoffTaxiRegime = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.destionation_optional);
    public static final String CSBookingFormPlaceholderPickupAddress = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_pickup_address);
    public static final String CSBookingFormPlaceholderDropoffAddress = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_dropoff_address);
    public static final String CSBookingFormPlaceholderPickupAirport = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_pickup_airport);
    public static final String CSBookingFormPlaceholderDropoffAirport = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_dropoff_airport);
    public static final String CSBookingFormPlaceholderVia = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_via_address);
    public static final String CSBookingFormPlaceholderPickupTime = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_pickup_time);
    public static final String CSBookingFormPlaceholderReturnPickupTime = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.enter_return_pickup_time);

    /**
     * Labels shown on the transport and shuttle type buttons. selectBookingTransportType compares
     * the tapped button text with the shuttle label to pick the mode, so the buttons must carry
     * these exact strings.
     */
    public static final String CSBookingFormBookingTypeShuttle = LocalizationManager.getLocalizedStringCapitalized(R.string.shuttle_transport);
    public static final String CSBookingFormBookingTypePrivate = LocalizationManager.getLocalizedStringCapitalized(R.string.private_car);
    public static final String CSBookingFormShuttleTypeFromAirport = LocalizationManager.getLocalizedStringCapitalized(R.string.from_airport);
    public static final String CSBookingFormShuttleTypeToAirport = LocalizationManager.getLocalizedStringCapitalized(R.string.to_airport);
    public static final String CSBookingFormShuttleTypeNormal = LocalizationManager.getLocalizedStringCapitalized(R.string.point_to_point);

    /**
     * Precondition: bottomOffsetView is already set, because its id anchors the layout rule. The
     * form spans the parent's full width, sits above that view and animates child changes through
     * a LayoutTransition.
     */
    public void initComponents(RelativeLayout superView, Context currentContext) {
        mainView = superView;
        context = currentContext;
        linearFormLayout = new LinearLayout(currentContext);
        linearFormLayout.setOrientation(LinearLayout.VERTICAL);
        linearFormLayout.setId(Utilities.getNextViewID());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ABOVE, bottomOffsetView.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        superView.addView(linearFormLayout, layoutParams);

        LayoutTransition transition = new LayoutTransition();
        linearFormLayout.setLayoutTransition(transition);

        linearFormLayout.setBackgroundColor(Color.parseColor(ColorManager.backgroundColor));
        // 216 of 255 leaves the background about 85 percent opaque, so the content under the form
        // stays slightly visible.
        linearFormLayout.getBackground().setAlpha(216);

        // The list is created before setNotificationListeners and addEntries, which both rely on
        // it existing.
        bookingEntriesArray = new ArrayList<BookingEntry>();

        setNotificationListeners();
        addEntries();
    }

    /**
     * Wires six NotificationCenter receivers and subscribes this object to the default EventBus,
     * which delivers BookingDataHolder posts to onEvent. Calls should pair one to one with
     * removeNotificationListeners.
     */
    public void setNotificationListeners() {
        routeCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A completed route adds the shuttle-only rows; for a private booking
                // addSecondaryEntries adds nothing.
                addSecondaryEntries();
            }
        };
        priceRequestFinishedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        taxiRegimeBookingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A switch to taxi regime drops the return trip row, because a return booking
                // needs a dropoff address.
                removeReturnPickupTimeEntry();
            }
        };
        routeIncompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An incomplete route removes only the private-car return pickup row.
                removeSecondaryEntries();
            }
        };
        priceViewWillShowReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!isHidden) {
                    // Lifts the visible form by bottomOffset; with an offset of 0 it goes back to
                    // its layout position.
                    linearFormLayout.animate().translationY(-bottomOffset).setDuration(AppSettings.viewsAnimationDuration);
                }
            }
        };
        newShuttleIntervalsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both flags default to true, so a missing or unparsable payload resets both time
                // rows. If "pickup" parses but "return" does not, pickup keeps its parsed value
                // and returnPickup stays true.
                boolean pickup = true;
                boolean returnPickup = true;
                try {
                    JSONObject object = new JSONObject(NotificationCenter.getPayloadFromIntent(intent));
                    pickup = object.getBoolean("pickup");
                    returnPickup = object.getBoolean("return");
                } catch (Exception ex) {

                }

                // A set flag means that leg's shuttle intervals changed, so its earlier chosen
                // time is cleared back to the placeholder text.
                if (pickup == true) {
                    BookingEntry pickupEntry = getEntryForDataType(BookingEntry.PickupTimeShuttle);
                    if (pickupEntry != null) {
                        pickupEntry.setEntryText(CSBookingFormPlaceholderPickupTime);
                    }
                }
                if (returnPickup == true) {
                    BookingEntry returnPickupEntry = getEntryForDataType(BookingEntry.ReturnPickupTimeShuttle);
                    if (returnPickupEntry != null) {
                        returnPickupEntry.setEntryText(CSBookingFormPlaceholderReturnPickupTime);
                    }
                }
            }
        };

        NotificationCenter.registerReceiver(routeIncompleteReceiver, NotificationCenter.CSBookingManagerRouteIncomplete);
        NotificationCenter.registerReceiver(routeCompleteReceiver, NotificationCenter.CSBookingManagerRouteComplete);
        NotificationCenter.registerReceiver(priceRequestFinishedReceiver, NotificationCenter.CSBookingManagerFinishedComputingPriceOk);
        NotificationCenter.registerReceiver(taxiRegimeBookingReceiver, NotificationCenter.CSBookingManagerTaxiRegimeBooking);
        NotificationCenter.registerReceiver(priceViewWillShowReceiver, NotificationCenter.CSPriceViewWillShow);
        NotificationCenter.registerReceiver(newShuttleIntervalsReceiver, NotificationCenter.CSBookingManagerNewShuttleIntervals);
        EventBus.getDefault().register(this);
    }

    /**
     * Unregisters each receiver and the EventBus subscription set up in setNotificationListeners.
     */
    public void removeNotificationListeners() {
        NotificationCenter.unregisterReceiver(routeIncompleteReceiver);
        NotificationCenter.unregisterReceiver(routeCompleteReceiver);
        NotificationCenter.unregisterReceiver(priceRequestFinishedReceiver);
        NotificationCenter.unregisterReceiver(taxiRegimeBookingReceiver);
        NotificationCenter.unregisterReceiver(priceViewWillShowReceiver);
        NotificationCenter.unregisterReceiver(newShuttleIntervalsReceiver);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Vertical lift applied when the form is shown: show and the price-view receiver move the form
     * to translationY of minus this value.
     */
    int bottomOffset = 0;

    // Entry types: 0 pickup address, 1 via address, 2 dropoff address, 3 transport type selector,
    // 4 pickup time, 5 shuttle pickup time, 6 return pickup time, 7 shuttle return pickup time,
    // 8 car type, 10 shuttle luggage, 12 shuttle passengers, 14 shuttle type.
    public void addEntries() {
        // Builds the first rows in a fixed order. The transport selector appears only when shuttle
        // is enabled but not exclusive. The next slot holds either the shuttle type (shuttle
        // default or only, with airport options) or the pickup time. Then come pickup address,
        // dropoff unless taxi regime is forced, and car type unless shuttle is the default or only
        // mode. Example: shuttle enabled, not only, not default, taxi not forced gives
        // TransportType, PickupTime, PickupAddress, DropoffAddress, CarType.
        if (formIsBuilding == false) {
            formIsBuilding = true;

            if (AppSettings.getInstance().CSShuttleEnabled && !AppSettings.getInstance().CSShuttleOnly) {
                addEntry(BookingEntry.TransportType, false, true);
            }

            if (AppSettings.getInstance().CSShuttleEnabled) {
                if (AppSettings.getInstance().CSShuttleDefault || AppSettings.getInstance().CSShuttleOnly) {
                    if (AppSettings.getInstance().CSShuttleShowAirportOptions) {
                        addEntry(BookingEntry.ShuttleType, false, true);
                    }
                } else {
                    addEntry(BookingEntry.PickupTime, false, true);
                }
            } else {
                addEntry(BookingEntry.PickupTime, false, true);
            }

            // The pickup row is added without defaults; its defaults are applied below, once every
            // other first row is in place.
            addEntry(BookingEntry.PickupAddress, false, false);

            if (!AppSettings.getInstance().CSForceTaxiRegime) {
                addEntry(BookingEntry.DropoffAddress, false, true);
            }

            if (AppSettings.getInstance().CSShuttleDefault || AppSettings.getInstance().CSShuttleOnly) {
                // Do nothing
            } else {
                addEntry(BookingEntry.CarType, false, true);
            }

            BookingEntry pickupEntry = this.getEntryForDataType(BookingEntry.PickupAddress);
            if (pickupEntry != null) {
                pickupEntry.setDataFromDefaultData();
            }

            formIsBuilding = false;
        }
    }

    /**
     * Applies booking data posted on the EventBus back onto the rows. Posts with dataSource 0 are
     * ignored, and this form's own posts use source 0, so they do not loop back here. All setters
     * are called with notify false so the change is not broadcast again.
     */
    public void onEvent(BookingDataHolder holder) {
        if (holder.dataSource != 0) {
            // A null dropoff means the address was cleared, so the row shows the taxi-regime
            // placeholder or the normal dropoff placeholder.
            if (holder.dataType == BookingEntry.DropoffAddress && holder.data == null) {
                BookingEntry currentEntry = getEntryForDataType(holder.dataType);
                if (currentEntry != null) {
                    if (AppSettings.getInstance().CSEnableTaxiRegime) {
                        currentEntry.setEntryText(CSBookingFormPlaceholderDropoffTaxiRegime);
                    } else {
                        currentEntry.setEntryText(CSBookingFormPlaceholderDropoffAddress);
                    }
                }
            } else if (holder.dataType == BookingEntry.PickupAddress || holder.dataType == BookingEntry.DropoffAddress || holder.dataType == BookingEntry.ViaAddress) {
                RouteCheckpoint checkpoint = (RouteCheckpoint)holder.data;
                if (holder.dataType == BookingEntry.ViaAddress) {
                    // Via checkpoints take their own path, which places the row by checkpoint
                    // index and respects the via limit.
                    addViaEntry(checkpoint, false);
                } else {
                    // addEntry returns null when the row already exists, so this only creates a
                    // missing pickup or dropoff row; the lookup on the next line then finds
                    // whichever row is present.
                    addEntry(holder.dataType, true, true);
                    BookingEntry currentEntry = getEntryForDataType(holder.dataType);
                    currentEntry.setDataFromRouteCheckpoint(checkpoint, false);
                }
            } else if (holder.dataType == BookingEntry.CarType) {
                BookingEntry currentEntry = getEntryForDataType(holder.dataType);
                if (currentEntry != null) {
                    currentEntry.setDataFromCarType((CarType) holder.data, false);
                }
            } else if (holder.dataType == BookingEntry.PickupTime || holder.dataType == BookingEntry.ReturnPickupTime) {
                BookingEntry currentEntry = getEntryForDataType(holder.dataType);
                if (currentEntry != null) {
                    currentEntry.setDataFromDate((Date) holder.data, false);
                }
            }
        }
    }

    /**
     * Adds the shuttle time, passenger and luggage rows after a route completes. addEntry skips
     * rows that already exist, so a repeated route-complete broadcast does not duplicate them.
     */
    public void addSecondaryEntries() {
        if (formIsBuilding == false) {
            formIsBuilding = true;

            if (BookingManager.getInstance().bookingObj.isShuttleTransport) {
                addEntry(BookingEntry.PickupTimeShuttle, true, true);
                addEntry(BookingEntry.Passengers, true, true);
                addEntry(BookingEntry.Luggage, true, true);
            }

            formIsBuilding = false;
        }
    }

    public void removeSecondaryEntries() {
        removeEntryByType(BookingEntry.ReturnPickupTime);
    }

    /**
     * Appends the row at the bottom; index -1 means no position.
     */
    public BookingEntry addEntry(int bookingEntryType, boolean animated, boolean useDefaults) {
        return addEntry(bookingEntryType, animated, useDefaults, -1);
    }

    /**
     * Creates, lays out and wires one row. A second row of a type already present is refused and
     * null is returned, except for via rows, which may repeat. A given index goes to both the view
     * and the list so they stay aligned; it must lie between 0 and the current size. On an empty
     * form any index is ignored and the row is appended.
     */
    public BookingEntry addEntry(int bookingEntryType, boolean animated, boolean useDefaults, int index) {
        BookingEntry someEntry = getEntryForDataType(bookingEntryType);
        if (someEntry != null && bookingEntryType != BookingEntry.ViaAddress) {
            return null;
        }

        someEntry = new BookingEntry();
        someEntry.initComponentsWithEntryType(bookingEntryType, this, context);

        if (index != -1 && bookingEntriesArray.size() != 0) {
            linearFormLayout.addView(someEntry.entryLayout, index);
            bookingEntriesArray.add(index, someEntry);
        } else {
            linearFormLayout.addView(someEntry.entryLayout);
            bookingEntriesArray.add(someEntry);
        }
        // Gestures are attached before defaults are applied, so the row is interactive as soon as
        // it shows data.
        setActionsForEntry(someEntry);

        if (useDefaults) {
            someEntry.setDataFromDefaultData();
        }

        if (animated) {
            // A fade-in over 750 ms for rows added after the first build.
            Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setInterpolator(new AccelerateInterpolator());
            fadeIn.setDuration(750);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            someEntry.entryLayout.startAnimation(fadeIn);
        }

        return someEntry;
    }

    /**
     * Removes the first row of that type from the list and then from the layout; a missing type
     * does nothing.
     */
    public void removeEntryByType(int entryTypeRemove){
        BookingEntry entry = this.getEntryForDataType(entryTypeRemove);
        if (entry != null) {
            bookingEntriesArray.remove(entry);
            removeEntry(entry);
        }
    }

    /**
     * Detaches a row's view, event subscription and pending default update without touching
     * bookingEntriesArray. Callers remove it from the list themselves, which lets resetToDefaults
     * call this while iterating the list.
     */
    public void removeEntry(BookingEntry entryToRemove){
        EventBus.getDefault().unregister(entryToRemove);
        entryToRemove.cancelDefaultDataUpdate();
        linearFormLayout.removeView(entryToRemove.entryLayout);
    }

    /**
     * Places the pickup time right after the shuttle type row, or after the transport selector
     * when there is none. Example: TransportType at index 0 puts PickupTime at index 1; with
     * neither row present it goes to the top.
     */
    public void addPickupTimeEntry() {
        BookingEntry someEntry = getEntryForDataType(BookingEntry.ShuttleType);
        if (someEntry == null) {
            someEntry = getEntryForDataType(BookingEntry.TransportType);
        }
        if (someEntry == null) {
            addEntry(BookingEntry.PickupTime, true, true, 0);
        } else {
            addEntry(BookingEntry.PickupTime, true, true, bookingEntriesArray.indexOf(someEntry) + 1);
        }
    }

    /**
     * Places the car type after the dropoff row, falling back to the return pickup row. With
     * neither, indexOf returns -1, the index becomes 0, and the row goes to the top of a non-empty
     * form.
     */
    public void addCarTypeEntry() {
        BookingEntry someEntry = getEntryForDataType(BookingEntry.DropoffAddress);
        if (someEntry == null) {
            someEntry = getEntryForDataType(BookingEntry.ReturnPickupTime);
        }
        addEntry(BookingEntry.CarType, true, true, bookingEntriesArray.indexOf(someEntry) + 1);
    }

    /**
     * Offers two choices for the return time: index 0 (quick) applies the row's default data,
     * index 1 (later) opens the date picker. An error result or any other index does nothing.
     */
    private void selectReturnPickupTimeType(final BookingEntry bookingEntry, final View sender) {
        ArrayList<String> options = new ArrayList<String>();
        options.add(LocalizationManager.getLocalizedString(R.string.quick).toUpperCase());
        options.add(LocalizationManager.getLocalizedString(R.string.later).toUpperCase());

        GlobalNotifier.displayPopupMenu(sender, new MapCallback() {
                @Override
                public void onComplete(String error, Map result) {
                    if (error.equals(SQError.NoErr)) {
                        Integer index = (Integer)result.get("MapKeyIndex");
                        if (index == 0) {
                            bookingEntry.setDataFromDefaultData();
                        } else if (index == 1) {
                            displayDatePicker(bookingEntry);
                        }
                    }
                }
            }, options, AppSettings.getDefaultContext());
    }

    /**
     * Picks the shuttle or private-car return row from the booking's current transport mode; the
     * remove method below does the same.
     */
    public void addReturnPickupTimeEntry() {
        if (BookingManager.getInstance().bookingObj.isShuttleTransport) {
            addShuttleReturnPickupTimeEntry();
        } else {
            addNormalReturnPickupTimeEntry();
        }
    }

    public void removeReturnPickupTimeEntry() {
        if (BookingManager.getInstance().bookingObj.isShuttleTransport) {
            removeShuttleReturnPickupTimeEntry();
        } else {
            removeNormalReturnPickupTimeEntry();
        }
    }

    /**
     * A taxi-regime booking has no dropoff, so a return leg is refused with a warning. Otherwise
     * the return row goes directly below PickupTime, or to the top when PickupTime is missing.
     */
    private void addNormalReturnPickupTimeEntry() {
        if (BookingManager.getInstance().bookingObj.isTaxiRegimeBooking) {
            String message = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.need_dropoff_for_return_booking);
            GlobalNotifier.displayWarningMessage(message);
        } else {
            BookingEntry someEntry = getEntryForDataType(BookingEntry.PickupTime);
            int index = bookingEntriesArray.indexOf(someEntry) + 1;
            addEntry(BookingEntry.ReturnPickupTime, true, true, index);
        }
    }

    private void addShuttleReturnPickupTimeEntry() {
        if (BookingManager.getInstance().bookingObj.isTaxiRegimeBooking) {
            String message = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.need_dropoff_for_return_booking);
            GlobalNotifier.displayWarningMessage(message);
        } else {
            BookingEntry someEntry = getEntryForDataType(BookingEntry.PickupTimeShuttle);
            int index = bookingEntriesArray.indexOf(someEntry) + 1;
            addEntry(BookingEntry.ReturnPickupTimeShuttle, true, true, index);
        }
    }

    /**
     * Posts RemoveReturnPickup with source 0 even when no row was present, so the booking data is
     * cleared either way while onEvent ignores the post.
     */
    public void removeNormalReturnPickupTimeEntry() {
        removeEntryByType(BookingEntry.ReturnPickupTime);
        EventBusManager.postNewBookingData(null, BookingEntry.RemoveReturnPickup, 0, false);
    }

    public void removeShuttleReturnPickupTimeEntry() {
        removeEntryByType(BookingEntry.ReturnPickupTimeShuttle);
        EventBusManager.postNewBookingData(null, BookingEntry.RemoveReturnPickup, 0, false);
    }

    /**
     * Inserts the shuttle type below the transport selector, or below the pickup address when
     * there is no selector.
     */
    public void addShuttleTypeEntry() {
        BookingEntry someEntry = getEntryForDataType(BookingEntry.TransportType);
        if (someEntry == null) {
            someEntry = getEntryForDataType(BookingEntry.PickupAddress);
        }
        addEntry(BookingEntry.ShuttleType, true, true, bookingEntriesArray.indexOf(someEntry) + 1);
    }

    public void removeShuttleTypeEntry() {
        BookingEntry entry = getEntryForDataType(BookingEntry.ShuttleType);
        if (entry != null) {
            bookingEntriesArray.remove(entry);
            removeEntry(entry);
        }
    }

    /**
     * Maps gestures and buttons to actions for each row type. Tap on an address row opens the
     * address selector. A right swipe on pickup or via adds a via row below it, and a left swipe
     * removes a via or clears the dropoff. Time rows open the date picker on tap, and a right
     * swipe on a pickup time adds the return leg. Selector buttons pass their own label to the
     * matching select method.
     */
    private void setActionsForEntry(final BookingEntry someEntry) {
        GestureListener textGestureListener = new GestureListener(someEntry.textView);
        new GestureListener(someEntry.iconButton);

        if (someEntry.entryType == BookingEntry.PickupAddress || someEntry.entryType == BookingEntry.ViaAddress || someEntry.entryType == BookingEntry.DropoffAddress) {
            textGestureListener.addTouchEvent(GestureListener.LongPress, new SQResult() {
                @Override
                public void onComplete() {
                }
            });
            textGestureListener.addTouchEvent(GestureListener.Tap, new SQResult() {
                @Override
                public void onComplete() {
                    selectAddressForBookingEntry(someEntry);
                }
            });
        }

        if (someEntry.entryType == BookingEntry.PickupAddress) {
            textGestureListener.addTouchEvent(GestureListener.SwipeRight, new SQResult() {
                @Override
                public void onComplete() {
                    addViaEntry(someEntry);
                }
            });
        } else if (someEntry.entryType == BookingEntry.ViaAddress) {
            textGestureListener.addTouchEvent(GestureListener.SwipeLeft, new SQResult() {
                @Override
                public void onComplete() {
                    removeViaEntry(someEntry);
                }
            });
            textGestureListener.addTouchEvent(GestureListener.SwipeRight, new SQResult() {
                @Override
                public void onComplete() {
                    addViaEntry(someEntry);
                }
            });
        } else if (someEntry.entryType == BookingEntry.DropoffAddress) {
            textGestureListener.addTouchEvent(GestureListener.SwipeLeft, new SQResult() {
                @Override
                public void onComplete() {
                    removeDropoffAddressForEntry(someEntry);
                }
            });
        } else if (someEntry.entryType == BookingEntry.PickupTime) {
            textGestureListener.addTouchEvent(GestureListener.Tap, new SQResult() {
                @Override
                public void onComplete() {
                    displayDatePicker(someEntry);
                }
            });
            // With taxi regime forced there is never a dropoff, so the return-leg gesture is not
            // attached at all.
            if (!AppSettings.getInstance().CSForceTaxiRegime) {
                textGestureListener.addTouchEvent(GestureListener.SwipeRight, new SQResult() {
                    @Override
                    public void onComplete() {
                        addReturnPickupTimeEntry();
                    }
                });
            }
            // Size checks allow rows built with fewer special buttons: button 0 restores the
            // default time, button 1 opens the picker.
            if (someEntry.specialButtons.size() > 0) {
                someEntry.specialButtons.get(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        someEntry.setDataFromDefaultData();
                    }
                });
            }
            if (someEntry.specialButtons.size() > 1) {
                someEntry.specialButtons.get(1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                            BookingFormView.this.displayDatePicker(someEntry);
                    }
                });
            }
        } else if (someEntry.entryType == BookingEntry.PickupTimeShuttle) {
            textGestureListener.addTouchEvent(GestureListener.SwipeRight, new SQResult() {
                @Override
                public void onComplete() {
                    addReturnPickupTimeEntry();
                }
            });
            textGestureListener.addTouchEvent(GestureListener.Tap, new SQResult() {
                @Override
                public void onComplete() {
                    displayDatePicker(someEntry);
                }
            });
        } else if (someEntry.entryType == BookingEntry.TransportType) {
            // Every transport button shares one handler, which reads the tapped button's label to
            // choose the mode.
            for (Button someButton : someEntry.specialButtons) {
                someButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View view) {
                        selectBookingTransportType(someEntry, (Button) view);
                    }
                });
            }
        } else if (someEntry.entryType == BookingEntry.ShuttleType) {
            for (Button someButton : someEntry.specialButtons) {
                someButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectShuttleType(someEntry, (Button) view);
                    }
                });
            }
        } else if (someEntry.entryType == BookingEntry.Passengers) {
            textGestureListener.addTouchEvent(GestureListener.Tap, new SQResult() {
                @Override
                public void onComplete() {
                    selectNumberOfPassengers(someEntry);
                }
            });
        } else if (someEntry.entryType == BookingEntry.Luggage) {
            textGestureListener.addTouchEvent(GestureListener.Tap, new SQResult() {
                @Override
                public void onComplete() {
                    selectLuggage(someEntry);
                }
            });
        } else if (someEntry.entryType == BookingEntry.ReturnPickupTimeShuttle) {
            textGestureListener.addTouchEvent(GestureListener.SwipeLeft, new SQResult() {
                @Override
                public void onComplete() {
                    removeShuttleReturnPickupTimeEntry();
                }
            });
            textGestureListener.addTouchEvent(GestureListener.Tap, new SQResult() {
                @Override
                public void onComplete() {
                    displayDatePicker(someEntry);
                }
            });
        } else if (someEntry.entryType == BookingEntry.ReturnPickupTime) {
            textGestureListener.addTouchEvent(GestureListener.SwipeLeft, new SQResult() {
                @Override
                public void onComplete() {
                    removeNormalReturnPickupTimeEntry();
                }
            });
            textGestureListener.addTouchEvent(GestureListener.Tap, new SQResult() {
                @Override
                public void onComplete() {
                    displayDatePicker(someEntry);
                }
            });
            if (someEntry.specialButtons.size() > 0) {
                someEntry.specialButtons.get(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectReturnPickupTimeType(someEntry, view);
                    }
                });
            }
        } else if (someEntry.entryType == BookingEntry.CarType) {
            textGestureListener.addTouchEvent(GestureListener.Tap, new SQResult() {
                @Override
                public void onComplete() {
                    selectCarForEntry(someEntry);
                }
            });
        }
    }

    /**
     * Linear scan in form order that returns the first match, so for via rows it gives the topmost
     * one; returns null when the type is absent.
     */
    public BookingEntry getEntryForDataType(int entryType) {
        for (BookingEntry someEntry : bookingEntriesArray) {
            if (someEntry.entryType == entryType) {
                return someEntry;
            }
        }

        return null;
    }

    /**
     * Returns every matching row in form order, or an empty list; used for the via count and via
     * positions.
     */
    public ArrayList<BookingEntry> getEntriesForDataType(int entryType) {
        ArrayList<BookingEntry> entries = new ArrayList<>();
        for (BookingEntry someEntry : bookingEntriesArray) {
            if (someEntry.entryType == entryType) {
                entries.add(someEntry);
            }
        }

        return entries;
    }

    /**
     * Opens the address search dialog with a title and search source chosen for the row, then
     * writes the chosen checkpoint into the row. Only pickup addresses are checked against the
     * service area first.
     */
    private void selectAddressForBookingEntry(final BookingEntry bookingEntry) {
        String title = "";
        if (bookingEntry.entryType == BookingEntry.PickupAddress) {
            title = LocalizationManager.getLocalizedStringCapitalized(R.string.pickup_location);
        } else if (bookingEntry.entryType == BookingEntry.DropoffAddress) {
            title = LocalizationManager.getLocalizedStringCapitalized(R.string.dropoff_location);
        } else if (bookingEntry.entryType == BookingEntry.ViaAddress) {
            title = LocalizationManager.getLocalizedStringCapitalized(R.string.via_location);
        }

        Integer mainSource = null;
        // For an airport shuttle, the airport side uses the Hubble source: pickup when toAirport
        // is false (from the airport), dropoff when it is true. Example: toAirport true and a
        // dropoff row give Hubble, while the pickup row falls through to the default below.
        if (BookingManager.getInstance().bookingObj.isShuttleTransport && BookingManager.getInstance().toAirport != null) {
            if ((BookingManager.getInstance().toAirport == false && bookingEntry.entryType == BookingEntry.PickupAddress)
                    || (BookingManager.getInstance().toAirport == true && bookingEntry.entryType == BookingEntry.DropoffAddress)) {
                mainSource = POIManager.AutocompleteSourceHubble;
            }
        }  else if (BookingManager.getInstance().bookingObj.isShuttleTransport && BookingManager.getInstance().toAirport == null) {
            if (bookingEntry.entryType == BookingEntry.PickupAddress && (AppSettings.getInstance().shuttleSearcherPointToPointPickup == POIManager.AutocompleteSourceHubble || AppSettings.getInstance().shuttleSearcherPointToPointPickup == POIManager.AutocompleteSourceGoogle)) {
                mainSource = AppSettings.getInstance().shuttleSearcherPointToPointPickup;
            }
            if (bookingEntry.entryType == BookingEntry.DropoffAddress && (AppSettings.getInstance().shuttleSearcherPointToPointDropoff == POIManager.AutocompleteSourceHubble || AppSettings.getInstance().shuttleSearcherPointToPointDropoff == POIManager.AutocompleteSourceGoogle)) {
                mainSource = AppSettings.getInstance().shuttleSearcherPointToPointDropoff;
            }
        }

        // Default source when no rule above chose one: Google, or Hubble when Hubble autocomplete
        // is enabled.
        if (mainSource == null) {
            mainSource = POIManager.AutocompleteSourceGoogle;
            if (AppSettings.getInstance().CSAutocompleteHubbleEnabled == true) {
                mainSource = POIManager.AutocompleteSourceHubble;
            }
        }

        final AddressSelectorDialogFragment addressSelectorDialogFragment = new AddressSelectorDialogFragment();
        addressSelectorDialogFragment.autocompleteSourceType = mainSource;
        addressSelectorDialogFragment.title = title;
        // The row text is handed over as placeholder only while it still shows one of these
        // placeholders, so an already chosen address is not shown as hint text.
        if (bookingEntry.getEntryText().equals(CSBookingFormPlaceholderPickupAddress) || bookingEntry.getEntryText().equals(CSBookingFormPlaceholderDropoffAddress) || bookingEntry.getEntryText().equals(CSBookingFormPlaceholderPickupAirport) || bookingEntry.getEntryText().equals(CSBookingFormPlaceholderDropoffAirport)) {
            addressSelectorDialogFragment.inputPlaceholderText = bookingEntry.getEntryText();
        }
        addressSelectorDialogFragment.setCompletionBlock(new MapCallback() {
            @Override
            public void onComplete(String info, Map resultMap) {
                // The dialog is dismissed before the result is handled, so any follow-up popup
                // opens over the form instead of the dialog.
                addressSelectorDialogFragment.dismiss();
                if (info.equals(SQError.NoErr)) {
                    final RouteCheckpoint checkpoint = (RouteCheckpoint)resultMap.get("MapKeyAddress");
                    if (bookingEntry.entryType == BookingEntry.PickupAddress) {
                        // The pickup point is written only after BookingManager reports it inside
                        // the service area; a failure offers email, call or OK instead.
                        BookingManager.getInstance().checkRouteCheckoint(checkpoint, new BoolBlock() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success == true) {
                                    bookingEntry.setDataFromRouteCheckpoint(checkpoint);
                                } else {
                                    final String emailTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.email);
                                    final String callTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.call);
                                    final String okTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.ok);

                                    String message = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.area_error);
                                    ArrayList<String> options = new ArrayList<String>();
                                    options.add(emailTitle);
                                    options.add(callTitle);
                                    options.add(okTitle);
                                    GlobalNotifier.displayListPicker(AppSettings.getDefaultContext(), LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.info), message, options, null, true, new MapCallback() {
                                        @Override
                                        public void onComplete(String info, Map resultMap) {
                                            String choice = (String) resultMap.get("MapKeyTitle");
                                            // The choice is matched by its localized title; OK and
                                            // any other title just close the picker.
                                            if (choice.equals(emailTitle)) {
                                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", AppSettings.getInstance().CSCompanyEmail, null));
                                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                                                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                                                AppSettings.getDefaultActivity().startActivity(Intent.createChooser(emailIntent, "Send email..."));
                                            } else if (choice.equals(callTitle)) {
                                                Utilities.dialPhoneNumber(AppSettings.getInstance().CSCompanyPhoneNumber1);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        bookingEntry.setDataFromRouteCheckpoint(checkpoint);
                    }
                } else {
                    // A non-success result shows its info string as the warning text.
                    GlobalNotifier.displayWarningMessage(info);
                }
            }
        });
        FragmentManager manager = ((FragmentActivity) AppSettings.getDefaultActivity()).getSupportFragmentManager();
        addressSelectorDialogFragment.show(manager, "dialog");
    }

    /**
     * Opens a three-column picker for adults, children and infants, plus an optional wheelchair
     * checkbox, sized by CSShuttleMaxPassengers. Row i means i+1 adults but i children or infants,
     * so row 0 reads none. Example with a max of 4: adults 1 to 4, children none, 1, 2, 3.
     */
    private void selectNumberOfPassengers(final BookingEntry bookingEntry) {
        ArrayList<String> listAdultsNumbers = new ArrayList<String>();
        ArrayList<String> listChildrenNumbers = new ArrayList<String>();
        ArrayList<String> listInfantsNumbers = new ArrayList<String>();

        ArrayList<String> wheelchairDescription = new ArrayList<String>();
        ArrayList<Boolean> wheelchairSelection = new ArrayList<Boolean>();

        for (int i=0; i<AppSettings.getInstance().CSShuttleMaxPassengers; i++) {
            if (i == 0) {
                listAdultsNumbers.add((i + 1) + " " + LocalizationManager.getLocalizedString(R.string.pass));
                listChildrenNumbers.add(LocalizationManager.getLocalizedString(R.string.none));
                listInfantsNumbers.add(LocalizationManager.getLocalizedString(R.string.none));
            } else {
                listAdultsNumbers.add((i + 1) + " " + LocalizationManager.getLocalizedString(R.string.pass));
                listChildrenNumbers.add(i + " " + LocalizationManager.getLocalizedString(R.string.chld));
                listInfantsNumbers.add(i + " " + LocalizationManager.getLocalizedString(R.string.inf));
            }
        }

        String checkboxDescription = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.request_wheelchair) + "\n" + String.format(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.wheelchair_notice_message), AppSettings.getInstance().CSShuttleWheelchairTimeNotice);
        wheelchairDescription.add(checkboxDescription);

        // Only an explicit true in the booking starts the checkbox checked; null or false leave it
        // unchecked.
        boolean isBookingRequestingWheelchair = (BookingManager.getInstance().bookingObj.Booking.wheelchair != null && BookingManager.getInstance().bookingObj.Booking.wheelchair == true) ? true : false;
        wheelchairSelection.add(isBookingRequestingWheelchair);

        String title = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.passengers) + ", " + LocalizationManager.getLocalizedString(R.string.children) + ", " + LocalizationManager.getLocalizedString(R.string.infants);
        if (AppSettings.getInstance().CSShuttleWheelchairEnabled) {
            title = title + ", " + LocalizationManager.getLocalizedString(R.string.wheelchair);
        }

        ArrayList<ArrayList<String>> dataArray = new ArrayList<ArrayList<String>>();
        dataArray.add(listAdultsNumbers);
        dataArray.add(listChildrenNumbers);
        dataArray.add(listInfantsNumbers);

        ArrayList<Integer> defaultSelection = new ArrayList<Integer>();
        try {
            // Stored counts become picker rows: passengers minus one for the adults column,
            // clamped to 0. The catch appends three zero indexes when a stored value is missing or
            // not numeric.
            defaultSelection.add(Math.max(Integer.parseInt(BookingManager.getInstance().bookingObj.Booking.passengers_number) - 1, 0));
            defaultSelection.add(Math.max(Integer.parseInt(BookingManager.getInstance().bookingObj.Booking.child_seats_number), 0));
            defaultSelection.add(Math.max(Integer.parseInt(BookingManager.getInstance().bookingObj.Booking.infant_seats_number), 0));
        } catch (Exception ex) {
            defaultSelection.add(0);
            defaultSelection.add(0);
            defaultSelection.add(0);
        }

        final MultiplePickerView picker = new MultiplePickerView(title, dataArray, defaultSelection);
        picker.callback = new MultiplePickerView.MultiplePickerViewSelection() {
            @Override
            public void onSelect(boolean cancelled, ArrayList<String> selectionTitles, ArrayList<Integer> selectionIndexes) {
                if (cancelled == false) {
                    // Rows turn back into counts with the same offsets: the adult index plus one,
                    // the other indexes as they are.
                    int passengers = selectionIndexes.get(0) + 1;
                    int children = selectionIndexes.get(1);
                    int infants = selectionIndexes.get(2);
                    Boolean wheelchair = false;
                    if (AppSettings.getInstance().CSShuttleWheelchairEnabled) {
                        wheelchair = picker.checkboxesSelection.get(0);
                    }
                    // The total of all three columns must stay within the maximum. Example with a
                    // max of 4: 2 adults, 1 child and 1 infant give 4 and are accepted; 3 adults,
                    // 1 child and 1 infant give 5 and only show a message, leaving the row
                    // unchanged.
                    int passengerCount = passengers + infants + children;
                    if (passengerCount > AppSettings.getInstance().CSShuttleMaxPassengers) {
                        GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.selection_exceds_max_passengers) + "\n" + AppSettings.getInstance().CSShuttleMaxPassengers + " " + LocalizationManager.getLocalizedString(R.string.passengers));
                    } else {
                        PassengersHolder passengersHolder = new PassengersHolder();
                        passengersHolder.passengers = passengers;
                        passengersHolder.children = children;
                        passengersHolder.infants = infants;
                        if (AppSettings.getInstance().CSShuttleWheelchairEnabled) {
                            passengersHolder.wheelchair = wheelchair;
                        }
                        bookingEntry.setDataFromPassengers(passengersHolder);
                    }
                }
            }
        };
        // The checkbox lists are attached only when wheelchair support is on, which matches the
        // guarded read in the callback above.
        if (AppSettings.getInstance().CSShuttleWheelchairEnabled) {
            picker.checkboxesDescription = wheelchairDescription;
            picker.checkboxesSelection = wheelchairSelection;
        }
        picker.display(AppSettings.getDefaultContext());
    }

    /**
     * Two columns, check-in and hand luggage, where the row index equals the count and row 0 reads
     * none; the column length follows CSShuttleMaxPassengers. Example: index 2 in the first column
     * stores checkin_luggage 2.
     */
    private void selectLuggage(final BookingEntry bookingEntry) {
        ArrayList<String> listCheckinLuggage = new ArrayList<String>();
        ArrayList<String> listHandLuggage = new ArrayList<String>();
        for (int i=0; i<AppSettings.getInstance().CSShuttleMaxPassengers; i++) {
            if (i == 0) {
                listCheckinLuggage.add(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.none));
                listHandLuggage.add(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.none));
            } else {
                listCheckinLuggage.add(i + " " + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.large));
                listHandLuggage.add(i + " " + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.small));
            }
        }

        String title = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.luggage);

        ArrayList<ArrayList<String>> dataArray = new ArrayList<ArrayList<String>>();
        dataArray.add(listCheckinLuggage);
        dataArray.add(listHandLuggage);

        ArrayList<Integer> defaultSelection = new ArrayList<Integer>();
        try {
            // Stored counts map straight to row indexes, clamped to 0; the catch appends zero
            // indexes when a stored value cannot be parsed.
            defaultSelection.add(Math.max(Integer.parseInt(BookingManager.getInstance().bookingObj.Booking.checkin_luggage), 0));
            defaultSelection.add(Math.max(Integer.parseInt(BookingManager.getInstance().bookingObj.Booking.hand_luggage), 0));
        } catch (Exception ex) {
            defaultSelection.add(0);
            defaultSelection.add(0);
        }

        final MultiplePickerView picker = new MultiplePickerView(title, dataArray, defaultSelection);
        picker.callback = new MultiplePickerView.MultiplePickerViewSelection() {
            @Override
            public void onSelect(boolean cancelled, ArrayList<String> selectionTitles, ArrayList<Integer> selectionIndexes) {
                if (cancelled == false) {
                    LuggageHolder luggageHolder = new LuggageHolder();
                    luggageHolder.checkin_luggage = selectionIndexes.get(0);
                    luggageHolder.hand_luggage = selectionIndexes.get(1);
                    bookingEntry.setDataFromLuggage(luggageHolder);
                }
            }
        };
        picker.display(AppSettings.getDefaultContext());
    }

    /**
     * Opens the date-time picker for any time row and checks the picked date before writing it.
     * Shuttle rows may only choose from the intervals BookingManager holds for that leg and carry
     * no min or max bound. Other rows start at their earliest allowed date with a 5-minute step.
     */
    private void displayDatePicker(final BookingEntry bookingEntry) {
        SlideDateTimePicker.Builder builder = new SlideDateTimePicker.Builder(((FragmentActivity) AppSettings.getDefaultActivity()).getSupportFragmentManager());
        final Date minDateFinal;
        final Date maxDateFinal;

        if (bookingEntry.entryType == BookingEntry.PickupTimeShuttle || bookingEntry.entryType == BookingEntry.ReturnPickupTimeShuttle) {
            ArrayList<String> allAvailableShuttleTimeIntervals = null;
            if (bookingEntry.entryType == BookingEntry.PickupTimeShuttle) {
                allAvailableShuttleTimeIntervals = BookingManager.getInstance().shuttlePickupTimeIntervals;
            } else if (bookingEntry.entryType == BookingEntry.ReturnPickupTimeShuttle) {
                allAvailableShuttleTimeIntervals = BookingManager.getInstance().shuttleReturnPickupTimeIntervals;
            }

            // Without intervals for the route, only a message is shown and no picker opens.
            if (allAvailableShuttleTimeIntervals == null || allAvailableShuttleTimeIntervals.size() == 0) {
                GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.no_time_intervals_for_route));
                return;
            } else {
                builder.setDisplayedTimeValues(allAvailableShuttleTimeIntervals);
                minDateFinal = null;
                maxDateFinal = null;
            }
        } else {
            Date minimumInitialDate = null;
            Date indeedMinimumDate = null;
            Date indeedMaximumDate = null;

            // The pickup time is bounded on both sides by BookingManager. The return time has only
            // a lower bound: the quick return date, or the minimum pickup date when there is none.
            if (bookingEntry.entryType == BookingEntry.PickupTime) {
                indeedMinimumDate = minimumInitialDate = BookingManager.getMinimumPickupDate();
                indeedMaximumDate = BookingManager.getMaximumPickupDate();
            } else if (bookingEntry.entryType == BookingEntry.ReturnPickupTime) {
                Date quickestReturn = BookingManager.getInstance().getQuickReturnDate();
                indeedMinimumDate = minimumInitialDate = quickestReturn;
                if (quickestReturn == null) {
                    indeedMinimumDate = minimumInitialDate = BookingManager.getMinimumPickupDate();
                }
            }
            builder.setInitialDate(minimumInitialDate);
            builder.setMinuteInterval(5);

            minDateFinal = indeedMinimumDate;
            maxDateFinal = indeedMaximumDate;
        }

        SlideDateTimeListener listener = new SlideDateTimeListener() {
            @Override
            public void onDateTimeSet(Date date) {
                if (bookingEntry.entryType == BookingEntry.PickupTimeShuttle || bookingEntry.entryType == BookingEntry.ReturnPickupTimeShuttle) {
                    // Shuttle dates only have to be no earlier than now, because the offered times
                    // already come from the intervals.
                    if (date.compareTo(new Date()) < 0) {
                        GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.selected_date_cannot_be_earlier_than_current_date));
                    } else {
                        bookingEntry.setDataFromDate(date);
                    }
                } else {
                    boolean validDate = true;
                    // A date is rejected when it is before the minimum or after the maximum; a
                    // null bound is not checked. The message then lists the allowed range.
                    if ((minDateFinal != null && minDateFinal.compareTo(date) > 0) || (maxDateFinal != null && date.compareTo(maxDateFinal) > 0)) {
                        validDate = false;
                    }
                    if (validDate == true) {
                        bookingEntry.setDataFromDate(date);
                    } else {
                        String message = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.date_not_in_operating_schedule) + ":\n\n";
                        message = message + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.from) + " : " + Utilities.getNiceStringFromDate(minDateFinal) + "\n";
                        message = message + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.to) + " : " + Utilities.getNiceStringFromDate(maxDateFinal) + "\n";

                        GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.invalid_date), message, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ok), null);
                    }
                }
            }
        };

        builder.setListener(listener);
        builder.build().show();
    }

    /**
     * Fetches the client's car types on every tap and lists their names in the same order, so the
     * picked index maps straight back into cars. The pick is stored on the row and saved as the
     * last selected car for later defaults.
     */
    private void selectCarForEntry(final BookingEntry bookingEntry) {
        AccountManager.getInstance().getCarTypes(AccountManager.getInstance().Client, new ArrayCallback() {
            @Override
            public void onComplete(String info, final ArrayList results) {
                if (info.equals(SQError.NoErr)) {
                    final ArrayList<CarType> cars = results;
                    ArrayList<String> uiDataSource = new ArrayList<String>();
                    for (CarType someCar : cars) {
                        uiDataSource.add(someCar.car_type);
                    }
                    GlobalNotifier.displayListPicker(context, LocalizationManager.getLocalizedStringCapitalized(R.string.car_type), uiDataSource, new MapCallback() {
                        @Override
                        public void onComplete(String info, Map result) {
                            if (info.equals(SQError.NoErr)) {
                                int index = (Integer)result.get("MapKeyIndex");
                                CarType selectedCar = cars.get(index);
                                bookingEntry.setDataFromCarType(selectedCar);
                                DefaultsManager.setLastSelectedCar(selectedCar);
                            }
                        }
                    });
                } else {
                    GlobalNotifier.displayWarningMessage(info);
                }
            }
        });
    }

    /**
     * Switches the form between shuttle and private-car layouts from the tapped button's label.
     */
    private void selectBookingTransportType(final BookingEntry bookingEntry, Button someButton) {
        String transportType = someButton.getText().toString();
        // Runs before the row takes the new label, so which return row gets removed follows the
        // transport mode the booking holds at that moment.
        removeReturnPickupTimeEntry();
        bookingEntry.setDataFromString(transportType);
        if (transportType.equals(CSBookingFormBookingTypeShuttle)) {
            // Shuttle mode drops the private pickup time and car type; its own time, passenger and
            // luggage rows come later from addSecondaryEntries once the route is complete.
            removeEntryByType(BookingEntry.PickupTime);
            removeEntryByType(BookingEntry.CarType);

            if (AppSettings.getInstance().CSShuttleShowAirportOptions) {
                addShuttleTypeEntry();
            }
        } else {
            // The shuttle type row is removed before addPickupTimeEntry runs, so the new pickup
            // time lands after the transport selector.
            removeEntryByType(BookingEntry.PickupTimeShuttle);
            removeEntryByType(BookingEntry.Passengers);
            removeEntryByType(BookingEntry.Luggage);
            removeEntryByType(BookingEntry.ShuttleType);

            addPickupTimeEntry();
            addCarTypeEntry();
        }

        // Both address rows re-apply their defaults, since the applicable defaults can differ
        // between the two modes.
        BookingEntry dropoffEntry = getEntryForDataType(BookingEntry.DropoffAddress);
        if (dropoffEntry != null) {
            dropoffEntry.setDataFromDefaultData();
        }
        BookingEntry pickupEntry = getEntryForDataType(BookingEntry.PickupAddress);
        if (pickupEntry != null) {
            pickupEntry.setDataFromDefaultData();
        }
    }

    private void selectShuttleType(final BookingEntry bookingEntry, Button someButton) {
        String transportType = someButton.getText().toString();
        bookingEntry.setDataFromString(transportType);
    }

    /**
     * Clearing the dropoff turns the booking into a taxi-regime trip: the row shows the
     * optional-destination placeholder and a null dropoff is posted with source 0, which onEvent
     * ignores.
     */
    private void removeDropoffAddressForEntry(BookingEntry dropoffEntry) {
        dropoffEntry.setEntryText(CSBookingFormPlaceholderDropoffTaxiRegime);
        EventBusManager.postNewBookingData(null, dropoffEntry.entryType, 0);
    }

    /**
     * Adds a via row directly below the pickup row; without a pickup row nothing happens.
     */
    public void addViaEntry() {
        BookingEntry pickupEntry = this.getEntryForDataType(BookingEntry.PickupAddress);
        if (pickupEntry != null) {
            addViaEntry(this.getEntryForDataType(BookingEntry.PickupAddress));
        }
    }

    /**
     * Inserts a via row just below the swiped row and renumbers all vias. At the limit an info
     * message is shown, unless the limit is 0. Example: a limit of 2 with two vias present shows
     * the notice and adds nothing.
     */
    private void addViaEntry(BookingEntry sender) {
        if (getEntriesForDataType(BookingEntry.ViaAddress).size() < AppSettings.getInstance().CSBookingMaxViaLocations) {
            addEntry(BookingEntry.ViaAddress, true, true, bookingEntriesArray.indexOf(sender) + 1);
            this.modifyViaAddressStructure();
        } else {
            if (AppSettings.getInstance().CSBookingMaxViaLocations > 0) {
                String message = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.max_via_reached_notice);
                GlobalNotifier.displayInfoMessage(message);
            }
        }
    }

    /**
     * Rebuilds a via row from a checkpoint. The row is added only when fewer vias exist than
     * checkpoint.index plus one, so replaying a checkpoint whose slot is already filled does
     * nothing. The new row goes after the pickup row and the existing vias. Example: pickup at
     * index 2 with one via present inserts at 1 + 2 + 1 = 4.
     */
    private void addViaEntry(RouteCheckpoint checkpoint, boolean notify) {
        if (getEntriesForDataType(BookingEntry.ViaAddress).size() < AppSettings.getInstance().CSBookingMaxViaLocations) {
            ArrayList<BookingEntry> viaEntries = getEntriesForDataType(BookingEntry.ViaAddress);
            if (viaEntries.size() <= checkpoint.index) {
                BookingEntry pickupEntry = this.getEntryForDataType(BookingEntry.PickupAddress);
                if (pickupEntry != null) {
                    int index = viaEntries.size() + bookingEntriesArray.indexOf(pickupEntry) + 1;
                    BookingEntry entry = addEntry(BookingEntry.ViaAddress, true, true, index);
                    entry.setDataFromRouteCheckpoint(checkpoint, notify);
                    // Renumbering is skipped for replayed data, so BookingManager is not handed a
                    // via list it just supplied.
                    if (notify) {
                        this.modifyViaAddressStructure();
                    }
                }
            }
        } else {
            if (AppSettings.getInstance().CSBookingMaxViaLocations > 0) {
                GlobalNotifier.displayInfoMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.max_via_reached_notice));
            }
        }
    }

    /**
     * Removes the topmost via row, if any, and renumbers the rest.
     */
    public void removeViaEntry() {
        BookingEntry viaEntry = getEntryForDataType(BookingEntry.ViaAddress);
        if (viaEntry != null) {
            removeViaEntry(viaEntry);
        }
    }

    private void removeViaEntry(BookingEntry sender) {
        bookingEntriesArray.remove(sender);
        removeEntry(sender);
        modifyViaAddressStructure();
    }

    /**
     * Walks the rows in form order and numbers the via rows 0, 1, 2 and so on, then hands the list
     * to BookingManager. Empty via rows get a fresh via checkpoint so every row has one to carry
     * its index. Example: removing the middle of three vias leaves indexes 0 and 1.
     */
    private void modifyViaAddressStructure() {
        ArrayList<RouteCheckpoint> viaCheckpoints = new ArrayList<RouteCheckpoint>();
        int i = 0;
        for (BookingEntry someEntry : bookingEntriesArray) {
            if (someEntry.entryType == BookingEntry.ViaAddress) {
                if (someEntry.attachedCheckpoint == null) {
                    someEntry.attachedCheckpoint = new RouteCheckpoint();
                    someEntry.attachedCheckpoint.type = RouteCheckpoint.RouteCheckpointTypeVia;
                }

                someEntry.viaIndex = i;
                someEntry.attachedCheckpoint.index = someEntry.viaIndex;
                viaCheckpoints.add(someEntry.attachedCheckpoint);
                i++;
            }
        }
        BookingManager.getInstance().restructurateViaAddresses(viaCheckpoints);
    }

    /**
     * Detaches every row and then clears the list in one step, because removeEntry leaves the list
     * alone; changing the list inside this for-each loop would throw a
     * ConcurrentModificationException. Afterwards the first rows are built again from AppSettings.
     */
    public void resetToDefaults() {
        for (BookingEntry someEntry : bookingEntriesArray) {
            removeEntry(someEntry);
        }

        bookingEntriesArray.clear();
        addEntries();
    }

    /**
     * Fades the form out over 250 ms and slides it down by its own height; fillAfter keeps it
     * transparent after the fade. A duration of 1 ms stands in for no animation. Calls while
     * already hidden do nothing.
     */
    public void hideViewAnimated(boolean animated) {
        if (isHidden == false) {
            isHidden = true;

            int timeOffset = 1;
            if (animated) {
                timeOffset = AppSettings.viewsAnimationDuration;
            }

            Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(250);
            fadeOutAnimation.setFillAfter(true);
            this.linearFormLayout.startAnimation(fadeOutAnimation);

            float offset = linearFormLayout.getHeight();
            this.linearFormLayout.animate().translationY(offset).setDuration(timeOffset);
        }
    }

    public void showViewAnimated(boolean animated) {
        // Stays hidden while a booking is being posted. Otherwise it fades back in and returns to
        // the bottomOffset lift.
        if (isHidden && !BookingManager.getInstance().postingInProgress) {
            isHidden = false;

            int timeOffset = 1;
            if (animated) {
                timeOffset = AppSettings.viewsAnimationDuration;
            }

            Animation fadeOutAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeOutAnimation.setDuration(250);
            fadeOutAnimation.setFillAfter(true);
            this.linearFormLayout.startAnimation(fadeOutAnimation);

            this.linearFormLayout.animate().translationY(-bottomOffset).setDuration(timeOffset);
        }
    }

    public void hideAndDisable() {
        hideViewAnimated(true);
        linearFormLayout.setEnabled(false);
    }

    public void showAndEnable() {
        showViewAnimated(true);
        linearFormLayout.setEnabled(true);
    }

    /**
     * Unlike hideViewAnimated this runs even when the form is already hidden. It sets isHidden
     * first so the price-view receiver will not move the form during the exit.
     */
    public void removeFormAnimated() {
        isHidden = true;
        int timeOffset = AppSettings.viewsAnimationDuration;

        Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(250);
        fadeOutAnimation.setFillAfter(true);
        this.linearFormLayout.startAnimation(fadeOutAnimation);

        float offset = linearFormLayout.getHeight();
        this.linearFormLayout.animate().translationY(offset).setDuration(timeOffset);

        // The timer fires once after the slide duration, so the view is removed only after it has
        // moved off screen.
        new CountDownTimer(timeOffset, timeOffset) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Pending default-data updates are cancelled so no row updates after its view has
                // left the screen; the rows stay in bookingEntriesArray.
                for (BookingEntry someEntry : bookingEntriesArray) {
                    someEntry.cancelDefaultDataUpdate();
                }

                linearFormLayout.clearAnimation();
                mainView.removeView(linearFormLayout);
            }
        }.start();
    }
}
