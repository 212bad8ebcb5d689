/*
 * Routes place-autocomplete input to one of two backends, chosen on each call by AppSettings'
 * CSAutocompleteHubbleEnabled, and passes the results with a source code to the caller. Both paths
 * share one static request counter. Each request is stamped with the next number, and a reply
 * reaches the callback only if no newer request has started, so stale results for earlier
 * keystrokes are dropped.
 */
package driver.insoftdev.androidpassenger.managers;

import driver.insoftdev.androidpassenger.interfaces.AutocompleteBlock;
import driver.insoftdev.androidpassenger.model.GeoPoint;
import driver.insoftdev.androidpassenger.serverQuery.GQPlacesAutocomplete;
import driver.insoftdev.androidpassenger.serverQuery.SQPlacesAutocomplete;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

public class POIManager {

    /**
     * Source codes passed to the callback so the caller knows which backend produced the places.
     */
    public final static int AutocompleteSourceUndefined = 0;
    public final static int AutocompleteSourceGoogle    = 1;
    public final static int AutocompleteSourceHubble    = 2;

    // --- Singleton

    private static POIManager INSTANCE = new POIManager();

    /**
     * The instance is created eagerly at class load, so this check makes any second construction,
     * e.g. through reflection, throw.
     */
    private POIManager(){
        if(INSTANCE != null){
            throw new IllegalStateException("Already instantiated");
        }
    }

    public static POIManager getInstance(){
        return INSTANCE;
    }

    // --- VARS

    private static int requestNumber;

    // --- METHODS

    public void fetchPlacesForInput(String input, final AutocompleteBlock completionBlock) {
        if (AppSettings.getInstance().CSAutocompleteHubbleEnabled) {
            fetchHubblePlacesForInput(input, completionBlock);
        }
        else {
            fetchGooglePlacesForInput(input, completionBlock);
        }
    }

    public void fetchGooglePlacesForInput(String input, final AutocompleteBlock completionBlock) {
        // The counter is shared by both backends, so a later request to either one makes an
        // earlier reply stale. Example: input Lo gets 1, then Lon gets 2; when reply 1 arrives the
        // counter is 2, so it is ignored.
        requestNumber += 1;

        final GQPlacesAutocomplete request = new GQPlacesAutocomplete(AppSettings.getDefaultContext());
        request.requestNumber = requestNumber;
        // When autocomplete bounds are configured, the Google query is biased to the configured
        // centre and radius; otherwise it is sent without a location.
        if (AppSettings.getInstance().CSAutocompleteBounds != null) {
            request.location = new GeoPoint(AppSettings.getInstance().CSAutocompleteCenter.getLatitude(), AppSettings.getInstance().CSAutocompleteCenter.getLongitude());
            request.radius = AppSettings.getInstance().CSAutocompleteRadius;
        }

        request.Start(input, new SQResult() {
            @Override
            public void onComplete() {
                if (request.requestNumber == requestNumber) {
                    // completionBlock is called without a null check, so callers must pass one.
                    completionBlock.onComplete(request.places, AutocompleteSourceGoogle, request.errorString);
                }
            }
        });
    }

    public void fetchHubblePlacesForInput(String input, final AutocompleteBlock completionBlock) {
        requestNumber += 1;

        final SQPlacesAutocomplete request = new SQPlacesAutocomplete(AppSettings.getDefaultContext());
        request.requestNumber = requestNumber;

        request.Start(input, new SQResult() {
            @Override
            public void onComplete() {
                if (request.requestNumber == requestNumber) {
                    completionBlock.onComplete(request.places, AutocompleteSourceHubble, request.errorString);
                }
            }
        });
    }

}
