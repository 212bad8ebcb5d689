/*
 * Lists the passenger's vouchers in a dialog, split by a two-button segmented control into valid
 * ones and invalid ones. Each rebuild reads the stored vouchers from DefaultsManager, filters them
 * by the checked button and swaps in a new adapter. Taps on a row open a popup whose actions go
 * through AccountManager and then rebuild the list. A text bar, toggled by the add button, sends
 * one code to the server. A valid, unexpired result becomes the primary voucher. Voucher changes
 * trigger a fare re-request, and a broadcast receiver rebuilds the list while the views exist.
 */
package driver.insoftdev.androidpassenger.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.adapters.VoucherAdapter;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.managers.NotificationCenter;
import driver.insoftdev.androidpassenger.model.Voucher;
import driver.insoftdev.androidpassenger.serverQuery.SQGetVouchers;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class VouchersDialogFragment extends DialogFragment
{
    /** Views */
    ListView listView;
    View mainView;
    RelativeLayout menuBar;
    TextView addButton;
    SegmentedGroup segmentedControl;
    /**
     * Holds the vouchers currently shown, in row order, so a clicked row position indexes straight
     * into it. reloadListView replaces it wholesale, and it stays null until the first reload.
     */
    ArrayList<Voucher> dataSource;
    private BroadcastReceiver vouchersUpdated;
    ImageView cameraIcon;
    RelativeLayout addVoucherView;
    EditText addVoucherEditText;
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // buildUI looks up every view inside mainView, so it has to run after the inflate.
        mainView = inflater.inflate(R.layout.voucher_list_layout, container, false);
        mainView.setBackgroundColor(Color.parseColor(ColorManager.backgroundColor));
        this.buildUI();
        return mainView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (AppSettings.isTablet) {
            setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
        }
        else
        {
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme);
        }
    }

    /**
     * Create the appropriate UI elements with all the needed callbacks.
     */
    private void buildUI()
    {
        getDialog().setTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.vouchers));
        // The progress dialog is created once here and is shown and dismissed around each voucher
        // lookup in addVoucher.
        progressDialog = new ProgressDialog(AppSettings.getDefaultContext());
        listView = (ListView)mainView.findViewById(R.id.listViewVouchers);
        menuBar = (RelativeLayout) mainView.findViewById(R.id.layoutMenuBar);
        addButton = (TextView) mainView.findViewById(R.id.addButton);
        addVoucherView = (RelativeLayout) mainView.findViewById(R.id.addVoucherView);
        segmentedControl = (SegmentedGroup)mainView.findViewById(R.id.segmentedControll);
        addVoucherEditText = (EditText) mainView.findViewById(R.id.addVoucherEditText);

        /** Automatically reload vouchers when the voucher list has been refreshed */
        vouchersUpdated = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                reloadListView();
            }
        };
        /** Register listener for the event. */
        NotificationCenter.registerReceiver(vouchersUpdated, NotificationCenter.CSVouchersUpdated);

        // Single-line text entry without suggestions lets the enter key reach the key listener
        // below instead of inserting a newline.
        addVoucherEditText.setSingleLine();
        addVoucherEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        addVoucherEditText.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean handled = false;

                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) )
                {
                    // Blank input sends no request, but enter still closes the bar and clears it.
                    if(!addVoucherEditText.getText().toString().equals(""))
                    {
                        addVoucher(addVoucherEditText.getText().toString());
                    }
                    /** Hide the add voucher view and the keyboard. */
                    hideAddVoucherView();
                    // Only the enter key-down is consumed; the matching key-up and every other key
                    // return false and pass through.
                    handled = true;
                }
                return handled;
            }
        });

        /** Popup with the options for each voucher when it is pressed. */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int pos, long id)
            {
                // The row position is valid for dataSource because reloadListView builds the
                // adapter from that same list.
                showOptionsForCell(view,pos);
            }

        });

        segmentedControl.setTintColor(Color.parseColor(ColorManager.controlsColor));
        segmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
            {
                // Switching between the two buttons re-filters the stored vouchers for the newly
                // selected state.
                reloadListView();
            }
        });

        addButton.setTextSize(19);
        addButton.setTextColor(Color.parseColor(ColorManager.controlsColor));
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggleAddVoucherView();
            }
        });

        /** Select the active vouchers radio. */
        RadioButton radioButton = (RadioButton)mainView.findViewById(R.id.activeButton);
        // This runs after the checked-change listener is attached, so a change in the checked
        // state runs reloadListView and fills the list for the first time.
        radioButton.setChecked(true);
    }

    /**
     * These lifecycle overrides only call through to the superclass.
     */
    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        /** The receiver registered in buildUI goes with the views it reloads. */
        NotificationCenter.unregisterReceiver(vouchersUpdated);
        super.onDestroyView();
    }

    /**
     * Display an option menu with options to change the state of the voucher.
     * @param cell
     * @param index
     */
    private void showOptionsForCell(View cell,final int index)
    {
        // The voucher is captured now, because the popup callback runs later, after the list may
        // have been rebuilt.
        final Voucher targetVoucher = dataSource.get(index);

        final String DELETE_OPTION = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.remove);
        final String SET_ACTIVE_OPTION = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.set_active);
        final String REACTIVATE_OPTION = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.reactivate);

        ArrayList<String> options = new ArrayList<String>();

        // The active tab offers Remove and Set active, and the inactive tab offers only
        // Reactivate. The popup returns the chosen label, so the labels double as the action
        // identifiers.
        if(segmentedControl.getCheckedRadioButtonId() == R.id.activeButton)
        {
            options.add(DELETE_OPTION);
            options.add(SET_ACTIVE_OPTION);
        }
        else
        {
            options.add(REACTIVATE_OPTION);
        }

        GlobalNotifier.displayPopupMenu(cell, new MapCallback()
        {
            @Override
            public void onComplete(String errorString, Map resultMap)
            {
                // The chosen entry comes back as its title under "MapKeyTitle" and is matched by
                // string equality against the localized labels built above.
                String choice = (String) resultMap.get("MapKeyTitle");

                if(choice.equals(DELETE_OPTION))
                {
                    /** Remove from the list view immediately. */
                    dataSource.remove(index);
                    // The server-side state changes through AccountManager; the local removal only
                    // affects dataSource until the reload below.
                    AccountManager.getInstance().deactivateVoucher(targetVoucher);

                    // If the removed voucher was primary (active_local 1) and rows remain, the
                    // first remaining row becomes primary. For example, removing primary A from
                    // [A, B, C] leaves [B, C], and B is promoted. If nothing remains, no voucher
                    // is promoted.
                    if(dataSource.size()>0)
                    {
                        if(targetVoucher.active_local.equals(1))
                        {
                            AccountManager.getInstance().setPrimaryVoucher(dataSource.get(0));
                        }
                    }
                    // The reload rebuilds dataSource from DefaultsManager under the current
                    // filter.
                    reloadListView();
                    // The fare is re-requested with no completion block because the voucher in use
                    // may have changed.
                    BookingManager.getInstance().requestPriceForCurrentBookingsWithCompletionBlock(null);
                }
                else if(choice.equals(SET_ACTIVE_OPTION))
                {
                    AccountManager.getInstance().setPrimaryVoucher(targetVoucher);
                    reloadListView();
                    BookingManager.getInstance().requestPriceForCurrentBookingsWithCompletionBlock(null);
                }
                else if(choice.equals(REACTIVATE_OPTION))
                {
                    AccountManager.getInstance().reactivateVoucher(targetVoucher);
                    reloadListView();
                }
            }
        }, options, AppSettings.getDefaultContext());
    }

    private void reloadListView()
    {
        // A fresh list on each reload keeps the adapter's rows and dataSource in step for later
        // clicks.
        dataSource = new ArrayList<Voucher>();

        ArrayList<Voucher> vouchers = DefaultsManager.getVouchers();

        for(Voucher voucher : vouchers)
        {
            // The active button keeps vouchers where isValidVoucher is true, and the inactive
            // button keeps the rest. If neither button is checked, the list ends up empty.
            if((segmentedControl.getCheckedRadioButtonId() == R.id.activeButton && voucher.isValidVoucher()) ||
               (segmentedControl.getCheckedRadioButtonId() == R.id.inactiveButton && !voucher.isValidVoucher()))
            {
                dataSource.add(voucher);
            }
        }

        // A new adapter replaces the old one instead of updating it in place.
        VoucherAdapter voucherAdapter = new VoucherAdapter(AppSettings.getDefaultContext(),dataSource);
        listView.setAdapter(voucherAdapter);
    }

    /**
     * Show/hide the voucher text box to add new vouchers.
     */
    private void toggleAddVoucherView()
    {
        // Only VISIBLE and INVISIBLE are handled, so a GONE bar stays as it is.
        if(addVoucherView.getVisibility() == View.VISIBLE)
        {
            hideAddVoucherView();
        }
        else if(addVoucherView.getVisibility() == View.INVISIBLE)
        {
            showAddVoucherView();
        }
    }

    private void showAddVoucherView()
    {
        /** Resize and show the add voucher view. */
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)addVoucherView.getLayoutParams();
        // The bar is given a fixed 50dp height, converted to pixels, and hideAddVoucherView sets
        // the same value back on the segmented control.
        layoutParams.height = Utilities.getPixelsFromDP(50);
        addVoucherView.setLayoutParams(layoutParams );
        addVoucherView.setVisibility(View.VISIBLE);

        /** Change the button text to cancel, and hide the segmented control. */
        addButton.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel));
        RelativeLayout.LayoutParams segmentedLayoutParams = (RelativeLayout.LayoutParams)segmentedControl.getLayoutParams();
        // The segmented control is collapsed to zero height as well as hidden, so the text bar
        // takes its place in the layout.
        segmentedLayoutParams.height = 0;
        segmentedControl.setLayoutParams(segmentedLayoutParams);
        segmentedControl.setVisibility(View.INVISIBLE);

        /** Start the keyboard. */
        if(addVoucherEditText.requestFocus())
        {
            // The keyboard is forced open only if the text field actually took focus.
            InputMethodManager imm = (InputMethodManager) AppSettings.getDefaultActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    private void hideAddVoucherView()
    {
        /** Collapse and hide the add voucher view. */
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)addVoucherView.getLayoutParams();
        // A zero height plus INVISIBLE removes the bar from view. Clearing the text means the next
        // opening starts empty.
        layoutParams.height = 0;
        addVoucherView.setLayoutParams(layoutParams);
        addVoucherView.setVisibility(View.INVISIBLE);
        addVoucherEditText.setText("");

        /** Change the button text to Add and make the segmented control visible. */
        addButton.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.add));
        RelativeLayout.LayoutParams segmentedLayoutParams = (RelativeLayout.LayoutParams)segmentedControl.getLayoutParams();
        // The segmented control gets its 50dp height back and becomes visible.
        segmentedLayoutParams.height = Utilities.getPixelsFromDP(50);
        segmentedControl.setLayoutParams(segmentedLayoutParams);
        segmentedControl.setVisibility(View.VISIBLE);

        /** Hide the keyboard. */
        InputMethodManager imm = (InputMethodManager) AppSettings.getDefaultActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the text field's window token, so this works whether or not
        // the keyboard was open.
        imm.hideSoftInputFromWindow(addVoucherEditText.getWindowToken(), 0);
    }

    private void addVoucher(String voucherCode)
    {
        // The add button stays disabled while the lookup runs, so a second request cannot start;
        // it is re-enabled at the end of the callback in every branch.
        addButton.setEnabled(false);

        progressDialog.setTitle(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.validating_voucher));
        progressDialog.show();

        ArrayList<String> voucherCodes = new ArrayList<String>();
        // The request takes a list, but this screen always sends exactly one code.
        voucherCodes.add(voucherCode);

        final SQGetVouchers addVoucherRequest = new SQGetVouchers(AppSettings.getDefaultContext());

        addVoucherRequest.Start(voucherCodes,new SQResult()
        {
            @Override
            public void onComplete()
            {
                // Success needs both no error and at least one returned voucher. Any other case
                // falls to the error branch at the bottom.
                if(addVoucherRequest.errorString.equals(SQError.NoErr) && addVoucherRequest.vouchers.size()>0)
                {
                    /** Only one voucher code was requested, so only the first result is used. */
                    ArrayList<Voucher> vouchers = addVoucherRequest.vouchers;
                    ArrayList<Voucher> activeVouchers = DefaultsManager.getVouchers();
                    // The check below needs status "1" and a stop date strictly after now. For
                    // example, status "1" with a stop date of yesterday fails and is reported as
                    // expired. Status "0" with a future stop date fails and is reported as
                    // inactive.
                    Voucher targetVoucher = vouchers.get(0);

                    /** Check if the voucher is active and not expired. */
                    if(targetVoucher.status.equals("1") && (Utilities.getDateFromString(targetVoucher.stop).compareTo(new Date())>0))
                    {
                        /** Add it to the beginning of the list. */
                        if(activeVouchers.size()>0)
                        {
                            // Inserting at index 0 puts the new voucher first. On an empty list,
                            // both branches yield the same one-element list.
                            activeVouchers.add(0,targetVoucher);
                        }
                        else
                        {
                            activeVouchers.add(targetVoucher);
                        }

                        // A newly added voucher always becomes the primary one.
                        AccountManager.getInstance().setPrimaryVoucher(targetVoucher);

                        GlobalNotifier.displaySuccessMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.voucher_added));

                        /** Switch to the active vouchers so the user sees the newly added voucher. */
                        if(segmentedControl.getCheckedRadioButtonId() != R.id.activeButton)
                        {
                            // Checking the active button fires the group listener, which reloads
                            // the list. When the button is already checked, the list is reloaded
                            // directly, so the reload happens exactly once either way.
                            RadioButton radioButton = (RadioButton)mainView.findViewById(R.id.activeButton);
                            radioButton.setChecked(true);
                        }
                        else
                        {
                            reloadListView();
                        }

                        /** The Fare estimate needs to be refreshed to include the new voucher. */
                        BookingManager.getInstance().requestPriceForCurrentBookingsWithCompletionBlock(null);

                    }
                    else // The voucher is not active and therefore cannot be used.
                    {
                        String voucherStatus; // Gets the reason the voucher is not added to display it to the passenger.

                        // Only a stop date strictly before now counts as expired. Every other
                        // failure is reported as inactive, including status "1" with a stop date
                        // equal to the current instant.
                        if(Utilities.getDateFromString(targetVoucher.stop).compareTo(new Date())<0)
                        {
                            voucherStatus = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.this_voucher_expired);
                        }
                        else // Inactive voucher.
                        {
                            voucherStatus = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.this_voucher_inactive);
                        }

                        GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cannot_add_voucher) + "\n" + voucherStatus);
                    }
                }
                else // Either the vouchers list is empty or the server returned an error.
                {
                    // With no error but an empty result, the code is reported as invalid;
                    // otherwise the server's error text is shown as is.
                    if(addVoucherRequest.errorString.equals(SQError.NoErr))
                    {
                        GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cannot_add_voucher) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.invalid_voucher_code));
                    }
                    else // The server return an error.
                    {
                        GlobalNotifier.displayUserMessage(addVoucherRequest.errorString);
                    }
                }

                // This runs after every outcome above, so the button and progress dialog are
                // always restored.
                addButton.setEnabled(true);
                progressDialog.dismiss();
            }
        });
    }

}
