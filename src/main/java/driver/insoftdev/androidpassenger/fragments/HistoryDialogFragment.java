/*
 * Shows the passenger's bookings in a full-screen dialog with three tabs: allocated, pending and
 * completed. Each tab keeps its own list and paging offset. Switching tabs or scrolling to the
 * list's end calls fetchBookingsForDataSource, which runs at most one HistoryManager query at a
 * time. completeFetchRequestWithBookings then appends the page to the tab it was fetched for and
 * advances that tab's offset. Tapping a row opens a popup menu whose actions depend on the
 * booking's status and payment state; cancelling and paying reload the tab afterwards.
 * SourceCurrent picks the list, offset and query that every helper uses, so it must be set before
 * they run.
 */
package driver.insoftdev.androidpassenger.fragments;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.paging.listview.PagingListView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.adapters.BookingListBaseAdapter;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.interfaces.StringCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.HistoryManager;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.managers.PaymentManager;
import driver.insoftdev.androidpassenger.managers.mapmanager.TrackingManager;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.enums.CSBookingStatus;
import driver.insoftdev.androidpassenger.model.enums.CSPaymentMethod;
import driver.insoftdev.androidpassenger.model.enums.CSPaymentStatus;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Map;

public class HistoryDialogFragment extends DialogFragment
{

	/**
	 * One list per tab. getCurrentDataArray returns the one chosen by SourceCurrent, and pages are
	 * appended in the order they arrive.
	 */
	ArrayList<Booking_Obj> bookingsAllocated = new ArrayList<Booking_Obj>();
	ArrayList<Booking_Obj> bookingsUnallocated = new ArrayList<Booking_Obj>();
	ArrayList<Booking_Obj> bookingsDone = new ArrayList<Booking_Obj>();
	/**
	 * Set when a page comes back empty, and then tells the list view there is nothing more to
	 * load. It is shared by all tabs, so tab switches and reloads clear it.
	 */
	boolean reachedLimit = false;


	ArrayList<Booking_Obj> currentTableViewData = new ArrayList<Booking_Obj>();

	View mainView;

	PagingListView listView;
	RelativeLayout menuBar;
	SegmentedGroup segmentedControl;
	TextView topButton;
	TextView refreshButton;

	/**
	 * Per-tab count of bookings already loaded, used as the offset of that tab's next page query.
	 * completeFetchRequestWithBookings sets it to the list size after each page and to 0 on error.
	 */
	int offsetAllocated = 0;
	int offsetDone = 0;
	int offsetUnallocated = 0;
	/**
	 * Page size for scroll paging, and the smallest count a reload asks for.
	 */
	public static final int BOOKINGS_PER_QUERY = 3;
	/**
	 * Prevents overlapping queries: fetchBookingsForDataSource does nothing while it is true, and
	 * completeFetchRequestWithBookings clears it on both of its exit paths.
	 */
	boolean requestInProgres = false;
	private ProgressDialog progressDialog;

	public static final int SOURCE_ALLOCATED = 0;
	public static final int SOURCE_UNALLOCATED = 1;
	public static final int SOURCE_DONE_CANCELED = 2;
	/**
	 * Selected tab, one of the SOURCE_ constants. The value -1 means none is selected yet, and
	 * getCurrentDataArray turns it into SOURCE_ALLOCATED.
	 */
	private int SourceCurrent = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mainView = inflater.inflate(R.layout.booking_list_layout, container, false);
		mainView.setBackgroundColor(Color.parseColor(ColorManager.backgroundColor));
		buildUI();


		// Selecting the first tab and passing its still-empty list makes setDisplayedBookings
		// start the first page query. If the check in buildUI already started one that is still
		// pending, requestInProgres turns this call into a no-op.
		RadioButton button = (RadioButton) mainView.findViewById(R.id.radioButton1);
		button.setChecked(true);
		SourceCurrent = SOURCE_ALLOCATED;
		setDisplayedBookings(getCurrentDataArray(), true);

		return mainView;

	}
	
    //Must override onCreate to remove the title bar
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme);
    }
	
	private void buildUI()
	{
		// Created with the app's default context; the loading helpers below show and hide it
		// around the cancel and pay requests.
		progressDialog = new ProgressDialog(AppSettings.getDefaultContext());
		listView = (PagingListView) mainView.findViewById(R.id.listViewBookings);
		menuBar = (RelativeLayout) mainView.findViewById(R.id.layoutMenuBar);
		topButton = (TextView) mainView.findViewById(R.id.barButtonTop);
		refreshButton = (TextView) mainView.findViewById(R.id.barButtonRefresh);
		segmentedControl = (SegmentedGroup) mainView.findViewById(R.id.segmentedControll);
		RadioButton button1 = (RadioButton) mainView.findViewById(R.id.radioButton1);
		RadioButton button2 = (RadioButton) mainView.findViewById(R.id.radioButton2);
		RadioButton button3 = (RadioButton) mainView.findViewById(R.id.radioButton3);
		button1.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.allocated));
		button2.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.pending));
		button3.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.completed));
		segmentedControl.setTintColor(Color.parseColor(ColorManager.controlsColor));

		// Every tab change re-reads the checked button id. Because this listener is set before the
		// check at the end of buildUI, that check can already switch to the allocated tab.
		segmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				toggleTableViewBookingsType();
			}
		});

		topButton.setTextSize(19);
		topButton.setTextColor(Color.parseColor(ColorManager.controlsColor));
		topButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listView.smoothScrollToPosition(0);
			}
		});

		refreshButton.setTextSize(19);
		refreshButton.setTextColor(Color.parseColor(ColorManager.controlsColor));
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				reloadListView();
			}
		});


		((RadioButton) mainView.findViewById(R.id.radioButton1)).setChecked(true);

	}

	@Override
	public void onStart()
	{
	   super.onStart();    //optional depending on your needs
	}
	
	@Override
	public void onResume()
	{
	   super.onResume();    //optional depending on your needs
	}
	
	@Override
	public void onPause()
	{
	   super.onPause();    //optional depending on your needs
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();    
	}
	
	/**
	 * Builds the menu for the row at index in the current tab. Details is always offered, and
	 * further actions are added by status: a DOW booking, for example, gets details, track and
	 * ready for pickup, plus pay if it is unpaid and has a drop-off. The chosen entry is matched
	 * back by comparing its text with these localized titles, so the first branch with an equal
	 * title wins.
	 */
	private void showOptionsForCell(View cell, final int index)
	{

		final String trackTitle = LocalizationManager.getLocalizedStringCapitalized(R.string.track_your_driver_arrival);
		final String detailsTitle = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.booking_details);
		final String rateTitle = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.rate_journey);
		final String cancelTitle = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel_booking);
		final String payTitle = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.pay);
		final String readyForPickupTitle = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ready_for_pickup);

		final ArrayList<String> titles = new ArrayList<String>();
		titles.add(detailsTitle);

		// index is used as a position in the current tab's array.
		final Booking_Obj someBookingObj = getCurrentDataArray().get(index);

		if (someBookingObj.Booking.status.equals(CSBookingStatus.DOW) || someBookingObj.Booking.status.equals(CSBookingStatus.DAP) || someBookingObj.Booking.status.equals(CSBookingStatus.POB))
		{
			titles.add(trackTitle);
		}

		if (someBookingObj.Booking.status.equals(CSBookingStatus.Done))
		{
			titles.add(rateTitle);
		}

		if (someBookingObj.Booking.status.equals(CSBookingStatus.Unallocated))
		{
			titles.add(cancelTitle);
		}

		if (someBookingObj.Booking.status.equals(CSBookingStatus.Allocated) || someBookingObj.Booking.status.equals(CSBookingStatus.DOW) || someBookingObj.Booking.status.equals(CSBookingStatus.DAP))
		{
			titles.add(readyForPickupTitle);
		}

		// Pay is offered only for one of these five statuses, when the booking is not marked Paid
		// and has a drop-off.
		if ((someBookingObj.Booking.status.equals(CSBookingStatus.Allocated) || someBookingObj.Booking.status.equals(CSBookingStatus.Confirmed)
				|| someBookingObj.Booking.status.equals(CSBookingStatus.DOW) || someBookingObj.Booking.status .equals(CSBookingStatus.DAP) || someBookingObj.Booking.status.equals(CSBookingStatus.POB)) &&
				(!someBookingObj.Payment.payment_status.equals(CSPaymentStatus.Paid) && !someBookingObj.hasNoDropoff()))
		{
			titles.add(payTitle);
		}

		GlobalNotifier.displayPopupMenu(cell, new MapCallback() {
			@Override
			public void onComplete(final String errorString, Map resultMap) {
				// The popup reports the text of the chosen entry under MapKeyTitle.
				String selectedTitle = (String) resultMap.get("MapKeyTitle");
				if (selectedTitle.equals(detailsTitle))
				{
					JobDialogFragment newFragment = new JobDialogFragment();
					newFragment.attachedJob = someBookingObj;
					newFragment.show(getFragmentManager(), "jobDialog");
				}
				else if (selectedTitle.equals(trackTitle))
				{
					TrackingManager.getInstance().trackBookingWithId(someBookingObj.Booking.id_booking);
					// The dialog closes right after tracking starts for this booking id.
					dismiss();
				}
				else if (selectedTitle.equals(readyForPickupTitle))
				{
					AccountManager.getInstance().readyForPickup(someBookingObj, new StringCallback() {
						@Override
						public void onComplete(String result) {
							if (!result.equals(SQError.NoErr))
							{
								GlobalNotifier.displayWarningMessage(result);
							}
						}
					});
					// Closes without waiting for the request; a failure is still shown as a
					// warning when its callback runs.
					dismiss();
				}
				else if (selectedTitle.equals(cancelTitle))
				{
					playLoadingAnimation();
					BookingManager.getInstance().cancelBooking(someBookingObj, new StringCallback() {
						@Override
						public void onComplete(String result) {
							stopLoadingAnimation();
							if (result.equals(SQError.NoErr))
							{
								GlobalNotifier.displaySuccessMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.booking_canceled));
							}
							else
							{
								GlobalNotifier.displaySuccessMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel_booking_failed) + "\n" + result);
							}

							// The list reloads whether or not the cancel succeeded, so the row
							// reflects the booking's status after the request.
							reloadListView();
						}
					});
				}
				else if (selectedTitle.equals(rateTitle))
				{
					AccountManager.getInstance().rateJourneyForBooking(someBookingObj);
				}
				else if (selectedTitle.equals(payTitle))
				{
					playLoadingAnimation();
					setLoadingText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.waiting_for_payment));

					// When post-booking payments are disabled, the loading dialog closes at once
					// and the user is told.
					if (AppSettings.getInstance().CSPaymentEnableClientPostBookingPayments)
					{
						PaymentManager paymentManger = new PaymentManager();

						// The single booking is wrapped in a list. The callback receives the
						// processed bookings, and only the first one is read.
						paymentManger.selectPaymentGetPriceAndFinalizePaymentForBookings(new ArrayList<Booking_Obj>() {{add(someBookingObj);}}, true, new ObjectCallback() {
							@Override
							public void onComplete(Object object, String errorString) {
								stopLoadingAnimation();

								if (!errorString.equals(SQError.NoErr))
								{
									GlobalNotifier.displayUserMessage(errorString);
								}
								else
								{
									ArrayList<Booking_Obj> computedBookings = (ArrayList<Booking_Obj>) object;
									Booking_Obj computedBooking = null;

									if (computedBookings.size() > 0)
									{
										computedBooking = computedBookings.get(0);
									}

									if (computedBooking == null)
									{
										GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed));
									}
									else
									{
										// A Cash result gets the payment-method-updated message
										// instead of the payment-complete one.
										if (computedBooking.Booking.payment_method.equals(CSPaymentMethod.Cash))
										{
											GlobalNotifier.displaySuccessMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.payment_method_updated));
										}
										else
										{
											GlobalNotifier.displaySuccessMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.payment_complete));
										}
									}
								}

								// Runs after both success and error.
								reloadListView();
							}
						});
					}
					else
					{
						stopLoadingAnimation();
						GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.post_booking_payments_disabled));
					}
				}
			}
		}, titles, AppSettings.getDefaultContext());
	}

	/**
	 * Shows bookings as the list's content and wires up row taps and paging. With a null or empty
	 * list it shows an empty adapter, turns paging off and starts the first page query for the
	 * current tab at its current offset.
	 */
	private void setDisplayedBookings(ArrayList<Booking_Obj> bookings, boolean canDisplayMore)
	{
		if (bookings != null && bookings.size() > 0)
		{
			listView.setAdapter(new BookingListBaseAdapter(AppSettings.getDefaultContext(), bookings));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					showOptionsForCell(view, position);
				}
			});

			// On a ClassCastException the adapter is set again if more items are allowed; any
			// other exception turns paging off.
			try {
				listView.setHasMoreItems(canDisplayMore);
			}catch (ClassCastException e)
			{
				if (canDisplayMore)
				{
					ListAdapter adapter = listView.getAdapter();
					listView.setAdapter(adapter);
				}
			}catch (Exception e)
			{
				listView.setHasMoreItems(false);
			}

			// Each scroll-to-end request asks for the next BOOKINGS_PER_QUERY bookings after the
			// current tab's offset; offset 6, for example, asks for items 6 to 8.
			listView.setPagingableListener(new PagingListView.Pagingable() {

				@Override
				public void onLoadMoreItems() {
					fetchBookingsForDataSource(SourceCurrent, getCurrentOffset(), BOOKINGS_PER_QUERY);
				}
			});

		}
		else
		{
			listView.setAdapter(new BookingListBaseAdapter(AppSettings.getDefaultContext(), new ArrayList<Booking_Obj>()));
			listView.setHasMoreItems(false);
			fetchBookingsForDataSource(SourceCurrent, getCurrentOffset(), BOOKINGS_PER_QUERY);
		}

		try {
			listView.setDivider(null);
			listView.setDividerHeight(0);
		}catch (Exception ignored)
		{

		}
	}

	/**
	 * Reloads the current tab from offset 0, asking for as many bookings as are shown now and at
	 * least BOOKINGS_PER_QUERY: with 7 shown it asks for 7, with 1 shown it asks for 3. The offset
	 * is not reset here; completeFetchRequestWithBookings sets it to the new list size.
	 */
	private void reloadListView()
	{
		int count = getCurrentDataArray().size();

		if (count < BOOKINGS_PER_QUERY)
		{
			count = BOOKINGS_PER_QUERY;
		}

		reachedLimit = false;

		// The list is cleared before the query, so the result is handled as a fresh first page and
		// skips the duplicate check.
		getCurrentDataArray().clear();
		fetchBookingsForDataSource(SourceCurrent, 0, count);
	}

	private void toggleTableViewBookingsType()
	{
		int source = SOURCE_ALLOCATED;
		if (segmentedControl.getCheckedRadioButtonId() == R.id.radioButton1)
		{
			source = SOURCE_ALLOCATED;
		}
		else if (segmentedControl.getCheckedRadioButtonId() == R.id.radioButton2)
		{
			source = SOURCE_UNALLOCATED;
		}
		else if (segmentedControl.getCheckedRadioButtonId() == R.id.radioButton3)
		{
			source = SOURCE_DONE_CANCELED;
		}

		// reachedLimit belongs to the tab left behind, so the new tab may always ask for more; an
		// empty page then marks its own end.
		setDataSource(source, true);
	}

	/**
	 * Switches SourceCurrent and shows that tab's stored bookings. An empty tab starts its first
	 * fetch through setDisplayedBookings.
	 */
	private void setDataSource(int source, boolean canDisplayMore)
	{
		reachedLimit = false;
		SourceCurrent = source;
		setDisplayedBookings(getCurrentDataArray(), canDisplayMore);
	}

	private void setCurrentOffset(int newOffset)
	{
		if (SourceCurrent == SOURCE_ALLOCATED)
		{
			offsetAllocated = newOffset;
		}
		else if (SourceCurrent == SOURCE_UNALLOCATED)
		{
			offsetUnallocated = newOffset;
		}
		else if (SourceCurrent == SOURCE_DONE_CANCELED)
		{
			offsetDone = newOffset;
		}
	}

	private int getCurrentOffset()
	{
		// Returns -1 when no tab is selected.
		return SourceCurrent == SOURCE_ALLOCATED ? offsetAllocated : SourceCurrent == SOURCE_UNALLOCATED ? offsetUnallocated : SourceCurrent == SOURCE_DONE_CANCELED ? offsetDone : -1;
	}

	private ArrayList<Booking_Obj> getCurrentDataArray()
	{
		if (SourceCurrent == SOURCE_ALLOCATED)
		{
			return bookingsAllocated;
		}
		else if (SourceCurrent == SOURCE_UNALLOCATED)
		{
			return bookingsUnallocated;
		}
		else if (SourceCurrent == SOURCE_DONE_CANCELED)
		{
			return bookingsDone;
		}
		else
		{
			// An unset or unknown source falls back to the allocated tab and is stored, so the
			// offset helpers then agree with it.
			SourceCurrent = SOURCE_ALLOCATED;
			return bookingsAllocated;
		}
	}

	/**
	 * An unknown source adds nothing.
	 */
	private void addObjectsToCurrentDataArray(ArrayList<Booking_Obj> objects)
	{
		if (SourceCurrent == SOURCE_ALLOCATED)
		{
			bookingsAllocated.addAll(objects);
		}
		else if (SourceCurrent == SOURCE_UNALLOCATED)
		{
			bookingsUnallocated.addAll(objects);
		}
		else if (SourceCurrent == SOURCE_DONE_CANCELED)
		{
			bookingsDone.addAll(objects);
		}
	}

	/**
	 * Ignored while another fetch is pending. The result goes to completeFetchRequestWithBookings
	 * with the tab it was fetched for.
	 */
	public void fetchBookingsForDataSource(final int dataSource, int offset, int count)
	{
		// dataSource is captured in the callback, so the result is tagged with the tab it was
		// requested for even if the user has switched since.
		if (requestInProgres == false)
		{
			requestInProgres = true;

			if (dataSource == SOURCE_ALLOCATED)
			{
				HistoryManager.getAllocatedBookings(offset, count, new ObjectCallback() {
					@Override
					public void onComplete(Object object, String errorString) {
						completeFetchRequestWithBookings((ArrayList<Booking_Obj>) object, errorString, dataSource);
					}
				});
			}
			else if (dataSource == SOURCE_UNALLOCATED)
			{
				HistoryManager.getUnallocatedBookings(offset, count, new ObjectCallback() {
					@Override
					public void onComplete(Object object, String errorString) {
						completeFetchRequestWithBookings((ArrayList<Booking_Obj>) object, errorString, dataSource);
					}
				});
			}
			else if (dataSource == SOURCE_DONE_CANCELED)
			{
				HistoryManager.getDoneBookings(offset, count, new ObjectCallback() {
					@Override
					public void onComplete(Object object, String errorString) {
						completeFetchRequestWithBookings((ArrayList<Booking_Obj>) object, errorString, dataSource);
					}
				});
			}
		}
	}
	
	/**
	 * Applies one returned page to the tab it was fetched for. An error resets that tab's offset
	 * to 0 and shows a warning; an empty page sets reachedLimit. If the tab was empty, the page
	 * becomes its first content; otherwise it is appended after a duplicate check. Either way, the
	 * offset becomes the new list size.
	 */
	public void completeFetchRequestWithBookings(final ArrayList<Booking_Obj> bookings, String errorString, int dataSource)
	{
		// A page for a tab left while it loaded is dropped. The tab shown now fetches the first
		// page that its switch could not start, or ends the list's loading state.
		if (dataSource != SourceCurrent)
		{
			requestInProgres = false;
			if (getCurrentDataArray().size() == 0)
			{
				fetchBookingsForDataSource(SourceCurrent, getCurrentOffset(), BOOKINGS_PER_QUERY);
			}
			else
			{
				listView.onFinishLoading(!reachedLimit, null);
			}
			return;
		}

		if (!errorString.equals(SQError.NoErr))
		{
			reachedLimit = false;
			setCurrentOffset(0);
			GlobalNotifier.displayWarningMessage(errorString);
		}
		else if (bookings.size() == 0)
		{
			// An empty page ends paging for this tab until a tab switch or a reload clears
			// reachedLimit.
			reachedLimit = true;
			listView.onFinishLoading(!reachedLimit, bookings);
		}

		// An empty tab, on first load or after a reload, skips the duplicate check and rebuilds
		// the adapter from the page.
		if (getCurrentDataArray().size() == 0)
		{
			addObjectsToCurrentDataArray(bookings);
			setDisplayedBookings(bookings, true);
			setCurrentOffset(getCurrentDataArray().size());
			listView.onFinishLoading(reachedLimit ? false : true, getCurrentDataArray());
		}
		else
		{
			// A returned booking with the id of the last one already shown means the page overlaps
			// the list. For example, with A, B and C shown at offset 3, a next page of C, D and E
			// matches on C.
			boolean foundDuplicate = false;

			Booking_Obj lastBooking = null;

			if (getCurrentDataArray().size() > 0)
			{
				lastBooking = getCurrentDataArray().get(getCurrentDataArray().size() - 1);
			}

			if (lastBooking != null)
			{
				for (Booking_Obj someBooking : bookings)
				{
					if (someBooking.Booking.id_booking.equals(lastBooking.Booking.id_booking))
					{
						foundDuplicate = true;
						break;
					}
				}
			}

			final Booking_Obj finalLastBooking = lastBooking;
			if (foundDuplicate)
			{
				// The user chooses between two outcomes. Yes clears the tab and fetches again from
				// offset 0. Cancel appends the page without the matching booking, so in the
				// example D and E are added and the offset becomes 5.
				GlobalNotifier.displayDialog(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.info),
						LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.new_bookings_reload_data_question),
						LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.yes),
						LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel),
						new SQResult() {
							@Override
							public void onComplete() {
								getCurrentDataArray().clear();
								setCurrentOffset(0);
								fetchBookingsForDataSource(SourceCurrent, getCurrentOffset(), BOOKINGS_PER_QUERY);
							}
						},
						new SQResult() {
							@Override
							public void onComplete() {
								ArrayList<Booking_Obj> bookingsToAdd = new ArrayList<Booking_Obj>();

								for (Booking_Obj someBooking : bookings)
								{
									if (!someBooking.Booking.id_booking.equals(finalLastBooking.Booking.id_booking))
									{
										bookingsToAdd.add(someBooking);
									}
								}

								addObjectsToCurrentDataArray(bookingsToAdd);
								setCurrentOffset(getCurrentDataArray().size());
								listView.onFinishLoading(reachedLimit ? false : true, bookingsToAdd);
							}
						});
			}
			else
			{
				addObjectsToCurrentDataArray(bookings);
				setCurrentOffset(getCurrentDataArray().size());
				listView.onFinishLoading(reachedLimit ? false : true, bookings);
			}
		}

		// Cleared before the duplicate dialog is answered, so the Yes choice can start its new
		// query.
		requestInProgres = false;
	}

	/**
	 * Shows the shared progress dialog with the generic loading text; the pay action replaces that
	 * text right after.
	 */
	private void playLoadingAnimation()
	{
		progressDialog.setMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.loading));
		if (progressDialog != null) {
			progressDialog.show();
		}
	}

	private void stopLoadingAnimation()
	{
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	private void setLoadingText(String text)
	{
		if (progressDialog != null) {
			progressDialog.setMessage(text);
		}
	}

}
