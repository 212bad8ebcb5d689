/*
 * Shows an address search dialog that turns the user's choice into a RouteCheckpoint and passes it
 * to the completion callback under the key "MapKeyAddress". Typing restarts a 750 ms timer; when
 * it fires, POIManager fetches Google or Hubble suggestions. updateAdapter then swaps in the
 * results and records which source produced them. Tapping a Google row fetches coordinates through
 * GQPlaceDetails while a spinner shows, a Hubble row already carries them, and the location icon
 * uses GPSManager's last known device location. The keyboard is raised when the view is created
 * and hidden after a choice and in onStop.
 */
package driver.insoftdev.androidpassenger.fragments;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.AutocompleteBlock;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.GPSManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.managers.POIManager;
import driver.insoftdev.androidpassenger.model.GooglePlace;
import driver.insoftdev.androidpassenger.model.HubblePlace;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.serverQuery.GQPlaceDetails;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AddressSelectorDialogFragment extends DialogFragment {
    EditText inputSearch;
    RelativeLayout listViewContainer;
    ListView listView;
    ArrayAdapter<String> adapter;
    ImageView myLocationIcon;
    /**
     * Raw list that holds GooglePlace objects when autocompleteSourceType is 1 and HubblePlace
     * objects when it is 2. Row clicks cast entries by that value, so the two must change
     * together, as they do in updateAdapter.
     */
    ArrayList dataSourceArray;

    public String title,inputPlaceholderText;
    /**
     * Chooses which POIManager fetch searchFor calls and how clicks read dataSourceArray;
     * updateAdapter overwrites it with the source reported by each result set.
     */
    public int autocompleteSourceType;
    ProgressBar progressBar=null;

    MapCallback completion;
    /**
     * The pending debounce timer, kept so each keystroke can cancel the one before it.
     */
    CountDownTimer autocompleteTimer=null;

    public AddressSelectorDialogFragment(){
        // 1 - Google places, 2 - Hubble places
        autocompleteSourceType = 1;
        inputPlaceholderText = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ui_enter_address);
        title="";
    }

    /**
     * The callback receives the error string and a result map; the map holds the checkpoint under
     * "MapKeyAddress" only on success.
     */
    public void setCompletionBlock(MapCallback callback){
        completion=callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.address_selector_list, container, false);

        listViewContainer = (RelativeLayout) mainView.findViewById(R.id.listViewContainer);
        listView = (ListView) mainView.findViewById(R.id.list_view);
        inputSearch = (EditText) mainView.findViewById(R.id.inputSearch);
        myLocationIcon = (ImageView) mainView.findViewById(R.id.myLocationIcon);


        // title and inputPlaceholderText are read here, so callers must set them before the
        // dialog's view is created.
        getDialog().setTitle(title);
        inputSearch.setHint(inputPlaceholderText);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                if (autocompleteSourceType == 1) {
                    showLoadingAnimation();
                    // The index maps straight into dataSourceArray because the adapter's strings
                    // were built from it in the same order.
                    final GooglePlace selectedPlace = (GooglePlace) dataSourceArray.get(index);
                    final RouteCheckpoint someCheckpoint = new RouteCheckpoint();
                    someCheckpoint.address = selectedPlace.address;
                    final GQPlaceDetails request = new GQPlaceDetails(AppSettings.getDefaultContext());
                    // The checkpoint starts with only the address; coordinates are added when the
                    // details reply arrives.
                    request.StartRequest(selectedPlace, new SQResult() {
                        @Override
                        public void onComplete() {
                            Map<String, RouteCheckpoint> resultMap = new HashMap<String, RouteCheckpoint>();
                            // The map is filled only when the request reports no error and a place
                            // came back. A missing place, or an exception while copying
                            // coordinates, replaces errorString with the localized
                            // unexpected-error text, and the callback then gets an empty map.
                            if (request.errorString.equals(SQError.NoErr))
                                if (request.resultedPlace != null)
                                    try {
                                        stopLoadingAnimation();
                                        someCheckpoint.coords = new Location("");
                                        someCheckpoint.coords.setLatitude(request.resultedPlace.coord.latitude);
                                        someCheckpoint.coords.setLongitude(request.resultedPlace.coord.longitude);
                                        // Coordinates are kept both in the Location and as decimal
                                        // strings in lat and lng.
                                        someCheckpoint.lat = "" + request.resultedPlace.coord.latitude;
                                        someCheckpoint.lng = "" + request.resultedPlace.coord.longitude;
                                        resultMap.put("MapKeyAddress", someCheckpoint);
                                    } catch (Exception e) {
                                        request.errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error);
                                    }
                                else
                                    request.errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error);

                            // The spinner goes on every outcome, not only on success.
                            stopLoadingAnimation();
                            if (completion != null)
                                completion.onComplete(request.errorString, resultMap);
                        }
                    });
                } else if (autocompleteSourceType == 2) {
                    // Hubble suggestions already carry coordinates, so the checkpoint is built and
                    // delivered at once with NoErr, with no details request and no spinner.
                    HubblePlace selectedPlace = (HubblePlace) dataSourceArray.get(index);
                    RouteCheckpoint someCheckpoint = new RouteCheckpoint();
                    someCheckpoint.address = selectedPlace.name;
                    someCheckpoint.coords = new Location("");
                    someCheckpoint.coords.setLatitude(selectedPlace.coord.latitude);
                    someCheckpoint.coords.setLongitude(selectedPlace.coord.longitude);
                    someCheckpoint.lat = "" + selectedPlace.coord.latitude;
                    someCheckpoint.lng = "" + selectedPlace.coord.longitude;
                    Map<String, RouteCheckpoint> resultMap = new HashMap<String, RouteCheckpoint>();
                    resultMap.put("MapKeyAddress", someCheckpoint);
                    if (completion != null)
                        completion.onComplete(SQError.NoErr, resultMap);

                }
                //hide keyboard
                InputMethodManager imm = (InputMethodManager) AppSettings.getDefaultActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Runs after either branch, so for a Google row the keyboard hides before the
                // details reply arrives.
                imm.hideSoftInputFromWindow(inputSearch.getWindowToken(), 0);
            }
        });

        inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // Every edit goes through searchFor, which debounces the query.
                searchFor(cs.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        ColorManager.setColorForImageView(myLocationIcon, ColorManager.controlsColor);
        myLocationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a known device location can be used; otherwise a warning asks the user to
                // enable location services and the callback is not called.
                if (GPSManager.getInstance().lastKnownDeviceLocation != null) {
                    RouteCheckpoint someCheckpoint = new RouteCheckpoint();
                    someCheckpoint.address = GPSManager.getInstance().lastKnownDeviceAddress;
                    someCheckpoint.coords = GPSManager.getInstance().lastKnownDeviceLocation;
                    someCheckpoint.lat = "" + GPSManager.getInstance().lastKnownDeviceLocation.getLatitude();
                    someCheckpoint.lng = "" + GPSManager.getInstance().lastKnownDeviceLocation.getLongitude();
                    // Marks the checkpoint as the device's own position rather than a searched
                    // address.
                    someCheckpoint.isMyLocation = true;
                    Map<String, RouteCheckpoint> resultMap = new HashMap<String, RouteCheckpoint>();
                    resultMap.put("MapKeyAddress", someCheckpoint);
                    if (completion != null)
                        completion.onComplete(SQError.NoErr, resultMap);
                } else {
                    GlobalNotifier.displayWarningMessage(
                            LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_location_failed) + "\n" +
                                    LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.make_sure_location_services_are_enabled));
                }
                //hide keyboard
                InputMethodManager imm = (InputMethodManager) AppSettings.getDefaultActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputSearch.getWindowToken(), 0);
            }
        });
        if (inputSearch.requestFocus()) {
            //show keyboard
            InputMethodManager imm = (InputMethodManager) AppSettings.getDefaultActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Forces the soft keyboard up once the search field has focus, so the user can start
            // typing without tapping the field.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        return mainView;
    }

    private void searchFor(final String string) {
        // Cancelling first means only the last keystroke within 750 ms triggers a fetch.
        if (autocompleteTimer != null)
            autocompleteTimer.cancel();
        // Inputs shorter than two characters start no timer, so the list keeps its previous
        // results.
        if (string.length()>=2) {
            // The interval equals the total duration, so onTick does nothing and onFinish fires
            // once, 750 ms after the last keystroke.
            autocompleteTimer = new CountDownTimer(750, 750) {
                public void onTick(long millisUntilFinished) {}
                public void onFinish() {
                    AutocompleteBlock autocompleteBlock = new AutocompleteBlock() {
                        @Override
                        public void onComplete(ArrayList results, int source, String errorString) {
                            // Results replace the list whatever errorString says.
                            updateAdapter(results,source);
                        }
                    };
                    if (autocompleteSourceType == 1) {
                        POIManager.getInstance().fetchGooglePlacesForInput(string, autocompleteBlock);
                    } else if (autocompleteSourceType == 2) {
                        POIManager.getInstance().fetchHubblePlacesForInput(string, autocompleteBlock);
                    }
                }
            }.start();
        }
    }

    private void updateAdapter(ArrayList places, int sourceType) {
        // The source type follows the results, so a later click always casts entries by the source
        // that produced them.
        dataSourceArray = places;
        autocompleteSourceType = sourceType;
        final ArrayList<String> addresses = new ArrayList<>();
        // Adding items to listview
        if (autocompleteSourceType == 1)
            for (GooglePlace somePlace : (ArrayList<GooglePlace>)places)
                addresses.add(somePlace.address);
        else if (autocompleteSourceType == 2)
            for (HubblePlace somePlace : (ArrayList<HubblePlace>)places)
                addresses.add(somePlace.name);

        // A new adapter is built for each result set, and its row positions match dataSourceArray
        // indexes.
        adapter = new ArrayAdapter<String>(AppSettings.getDefaultContext(), R.layout.address_selector_list_item, R.id.address, addresses);
        listView.setAdapter(adapter);
    }

    private void showLoadingAnimation() {
        // The null check stops a second tap from stacking another spinner; the spinner is a 45 dp
        // indeterminate bar centred over the list.
        if (progressBar == null && listViewContainer != null) {
            progressBar = new ProgressBar(AppSettings.getDefaultContext());
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(Utilities.getPixelsFromDP(45), Utilities.getPixelsFromDP(45));
            relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            listViewContainer.addView(progressBar, relativeParams);
        }
    }
    private void stopLoadingAnimation() {
        // Clearing progressBar lets showLoadingAnimation add a fresh one next time.
        if (progressBar != null && listViewContainer != null) {
            listViewContainer.removeView(progressBar);
            progressBar = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop() {
        //hide keyboard
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard when the dialog leaves the screen, because onCreateView forced it
        // open.
        imm.hideSoftInputFromWindow(inputSearch.getWindowToken(), 0);
        super.onStop();
    }
}
