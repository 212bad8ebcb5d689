/*
 * Holds the app's process-wide configuration. Static state is set at startup, and instance fields
 * are filled from the server's config response. initSettings must run first: it stores the context
 * that later static helpers and server queries read, and it sets up the image loader.
 * initGlobalSettings then fetches the server config, picks the API base URL from its
 * version-control block, runs the records through readApplicationSettings and
 * readPaymentMethodsFromJson, and posts a success or failure notification. baseURL,
 * getCompanyLogo, getAppBackgroundImage and getADRuleForBooking read the fields it fills. All
 * fields are plain public members with no synchronization in this class.
 */
package driver.insoftdev.androidpassenger.managers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import driver.insoftdev.androidpassenger.Config;
import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.ADRuleBlock;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.interfaces.StringCallback;
import driver.insoftdev.androidpassenger.managers.mapmanager.TrackingManager;
import driver.insoftdev.androidpassenger.model.CoordinateBounds;
import driver.insoftdev.androidpassenger.model.booking.ADRule;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.enums.CSPaymentMethod;
import driver.insoftdev.androidpassenger.model.enums.UnitSystem;
import driver.insoftdev.androidpassenger.serverQuery.SQGetAdRules;
import driver.insoftdev.androidpassenger.serverQuery.SQGetConfig;
import driver.insoftdev.androidpassenger.serverQuery.SQGetDispatcherStatus;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single eager instance: INSTANCE is created when the class loads, and the private constructor
 * throws if INSTANCE is already set, so every caller shares that one object.
 */
public class AppSettings {
    /**
     * Set by initSettings and setDefaultContext, and null until one of them runs; server queries,
     * syncLocalSettingsVariables and the keyboard helpers read it.
     */
    private static Context defaultContext; //Needed to get Application cuurent context at everywhere
    /**
     * Set only through setDefaultActivity; the company-logo fallback decodes a bundled resource
     * through it, so it must be set before that callback fires.
     */
    private static Activity defaultActivity;    //Needed to acces resoures from different threads

    //Publicly accesible object
    public static AppSettings INSTANCE = new AppSettings();

    /*
        GLOBAL VARIABLES
    */

    public static boolean isTablet = false;

    //Default values for server URL
    public static String CSServerTestURL = "https://api-test.taxiapp.example/";
    /**
     * baseURL falls back to this when CSAPIURL is empty, and toggleAPI and initGlobalSettings
     * compare against or assign it.
     */
    public static String CSServerLiveURL = "https://api-live.taxiapp.example/";
    /**
     * Empty means no API chosen yet; initGlobalSettings clears it at the start of each load and
     * sets it in the response callback.
     */
    public String CSAPIURL = "";
    //Which api to use when we are on testing environment
    public static String CSLocalTestingApiURL = CSServerTestURL;
    //Hosts of the outside web services the app calls directly
    public static String CSGoogleMapsApiURL = "https://maps.googleapis.com/";
    public static String CSPayPalSandboxApiURL = "https://api.sandbox.paypal.com/";
    public static String CSPayPalLiveApiURL = "https://api.paypal.com/";

    //APP BACKGROUND URLS
    public String CSAppBackgroundPortraitURL = "";
    /**
     * Filled from passengerApplication.advancedCustomization and left unchanged when that block is
     * absent; getAppBackgroundImage derives the cached image name from the portrait URL.
     */
    public String CSAppBackgroundLandscapeURL = "";

    //APP DISPLAYED MAP : GOOGLE/OPENSTREET/MAPBOX
    public String CSDisplayedMap;

    //COMPANY LOGO VARIABLES
    public String CSCompanyLogoURL;
    /**
     * Used twice: appended to the company ID in companyLogoImageName, and as the fixed file name
     * under the external /temp folder in saveImageToLocalStore.
     */
    public static String CSCompanyLogoName = "CompanyLogo.png";

    //COMPANY INFO
    public String CSCompanyName;
    /**
     * Filled by readApplicationSettings from the global.company object; a missing key falls back
     * to the localized "unspecified" text.
     */
    public String CSCompanyAddress;
    public String CSCompanyEmail;
    public String CSCompanyWebsite;
    public String CSCompanyPhoneNumber1;
    public String CSCompanyPhoneNumber2;
    public String CSCompanyPhoneNumber3;
    public String CSCompanyTimeZone;
    public String CSCompanySupportEmail; //Server support email
    /**
     * Replaced only when advancedCustomization exists, by its supportEmail, falling back to the
     * server support email read just before it.
     */
    public String CSCustomSupportEmail = ""; //Custom company supportEmail

    //LOCALIZATION VARIABLES
    public String CSTextEncodingType;
    /**
     * Read from the localization object with optString and no fallback, so a missing key becomes
     * an empty string.
     */
    public String CSLocalizationCountryLong;
    public String CSLocalizationCountryShort;
    public String CSLocalizationCurrencySymbol;
    public String CSLocalizationCurrencyCode;
    public String CSLocalizationCurrencySymbolPosition;
    public String CSLocalizationLanguage;

    //Map configuration
    public float CSMinimumMettersDifferenceToBookingCurrentLocation = 25;
    /**
     * Seconds are not implied by the code; the value comes from trackingUpdateInterval, defaults
     * to 10 and is clamped up to 10, so a server value of 5 becomes 10 while 30 stays 30.
     */
    public int CSTrackingUpdateInterval;

    //Radar Search
    public float CSRadarSearchRadius;

    public boolean CSEnableAirportRegime;
    public boolean CSEnableTaxiRegime;
    /**
     * Cleared at the end of readApplicationSettings whenever the taxi regime is disabled or the
     * shuttle is enabled, whatever the server sent.
     */
    public boolean CSForceTaxiRegime;

    /**
     * All four referral fields come from backofficeApplication.referralVoucher; if any one key is
     * missing or mistyped, all four are reset to disabled, type "0", value 0 and duration 0.
     */
    public boolean CSReferalEnabled;
    public String CSReferalVoucherType;
    public double CSReferalVoucherValue;
    public int CSReferalVoucherDuration;
    /**
     * Shuttle flags change only when both the shuttle object and its mobilePassenger object exist
     * and the enabled flag is 1 (the default); otherwise enabled, only and default are set false,
     * and the remaining shuttle fields keep their earlier values.
     */
    public boolean CSShuttleEnabled;
    public boolean CSShuttleOnly;
    public boolean CSShuttleDefault;
    public boolean CSShuttleShowAirportOptions;

    /**
     * Deletion is allowed by default (can_delete_credit_card defaults to 1), while the
     * active-bookings check defaults to off.
     */
    public boolean CSCreditCardDeletionEnabled;
    public boolean CSCreditCardDeletionChecksActiveBookings;

    /**
     * Updated only when booking.wheelchair exists; otherwise values from an earlier load remain.
     */
    public boolean CSShuttleWheelchairEnabled;
    public int CSShuttleWheelchairTimeNotice;

    /**
     * Hold POIManager autocomplete-source constants picked from the "Mobile Point-to-Point" custom
     * search category; a value other than "google" or "custom", or any parse error, leaves the
     * current value in place.
     */
    public int shuttleSearcherPointToPointPickup;
    public int shuttleSearcherPointToPointDropoff;


    /**
     * AUTOMATIC CREDIT PAYMENT
     */
    public Boolean CSPaymentAutomaticCredit;

    //MAX FAVORITES FOR THE SERVER AND FOR THE USER (local data)
    public int CSMaxFavoriteAddressesServer = 10;
    public int CSMaxFavoriteAddressesLocal = 25;

    //MAX SHUTTLE PASSENGERS
    public int CSShuttleMaxPassengers;

    //NUMBER OF FREE HAND AND CHECK-IN LUMGGAGE
    public int CSShuttleFreeHandLuggage;
    /**
     * Both luggage counts are set to 1 whenever the shuttle is enabled; the server response is not
     * consulted for them.
     */
    public int CSShuttleFreeCheckinLuggage;
    /**
     * Read in readPaymentMethodsFromJson; when the server gives none it becomes "showAll", which
     * lets every supported payment method through the filter.
     */
    public String CSDefaultCreditPaymentMethod;

    //SHUTTLE CAR TYPE
    public int CSShuttleIDCarType;

    //Map provider Api Keys
    public String CSApiKeyGoogle;
    /**
     * The map API keys are read inside try blocks: a missing api or mapQuest object throws before
     * the Google key is read, so both keep their previous values.
     */
    public String CSApiKeyMapQuest;
    public String CSApiKeyMapBox;

    //ALLOWED CAR TYPES
    public ArrayList<String> CSAllowedCarTypes;

    //MAP TEMPLATE
    public int CSMapsAPI = 0;

    //Unit of measure settings
    public int CSUnitSystem;
    /**
     * Imperial is chosen when global.unitOfMeasure contains "imperial" in any case; a missing or
     * unknown value gives metric with the "km" symbol.
     */
    public String CSUnitOfMeasure;
    public String CSUnitOfMeasureSymbol;

    //Notification server settings
    public String CSNotificationServerHost;
    /**
     * Taken from the required "node" object: host and protocol default to "", and port defaults to
     * 0.
     */
    public int CSNotificationServerPort;
    public String CSNotificationServerProtocol;

    //Notificationstack manager max objects allowed
    public static int CSNotificationStackMaxObjects = 10;

    //Booking manager max objects allowed
    public int CSBookingMaxViaLocations;
    /**
     * From the booking object: maxViaLocations defaults to 3 and quickReturnDelay to 10; the
     * pickup thresholds are ints stored as longs, with -1 when from or to is missing.
     */
    public int CSBookingReturnDriverWaitTime;
    public long CSBookingTimeTresholdFrom;
    public long CSBookingTimeTresholdTo;
    public boolean CSLoginRequiresCreditCard; //If true login wil lnot work without credit card
    public boolean CSBookRequiresCreditCard; //If true booking cannot be made without a credit card

    //Booking list bookings displayed per page
    public static int CSBookingListResultsPerPage = 5;

    //Google mapping update interval
    public static int CSMapUpdateInterval = 3;

    //Payment APIS
    public boolean CSPaymentEnableClientPostBookingPayments;

    public String CSPaymentBraintreePublicKey;
    public String CSPaymentBraintreePrivateKey;
    public String CSPaymentBraintreeMerchantID;

    public String CSPaymentGoogleWalletClientID;
    public String CSPaymentGoogleWalletClientSecret;

    /**
     * Written by readPaymentMethodsFromJson from the provider objects inside the paymentMethods
     * block, when the matching key passes its filter.
     */
    public String CSPaymentStripeSecretKey;
    public String CSPaymentStripePublicKey;

    public String CSPaymentPayPalMerchantID;
    public String CSPaymentPayPalMerchantSecret;

    public String CSPaymentJudoToken;
    public String CSPaymentJudoSecret;
    public boolean CSPaymentJudoAVS;
    public String CSPaymentJudoID;

    //FourSquare API Keys
    public String CSFourSquareClientID;
    public String CSFourSquareClientSecret;
    public String CSFourSquareAccessToken;

    //Autocomplete settings
    public boolean CSAutocompleteHubbleEnabled;
    /**
     * The autocomplete type defaults to "geocode"; any exception while reading the autocomplete
     * block turns the Hubble flag off.
     */
    public String CSAutocompleteType;
    public CoordinateBounds CSAutocompleteBounds;
    public Location CSAutocompleteCenter;
    public int CSAutocompleteRadius; //in metters

    //Boolean flag indicating if application is running in background
    public static boolean appInBackground = false;
    public static boolean appIsRunning = false;

    //Threshold after which offline drivers are removed
    public Long CSGPSOfflineRemovalTreshold;

    //Application cache ad timeout for bookings
    public int CSADCacheTimeout;
    /**
     * Defaults to enabled: cancelBookingWhenNoDriverFromAD is treated as 1 when absent.
     */
    public boolean CSADCancelNoDriverBookings;

    //View animation duration
    public static int viewsAnimationDuration = 500;

    //Development credit
    public boolean CSHideDevCredit = false;

    /*
        GENERIC SETTING
     */

    public static String CSCompanyID; //Every time an application runs this CompanyID is taken

    //PASSENGER APP VERSION
    //Loaded from Application Manifest
    public static String CSAppVersion = "";
    //Application package to distinguish between mobile driver and mobile passenger
    public static String CSApplicationType = "Psg";
    //Application bookings source
    public static String CSBookingSource = "android-passenger";

    //The trip starts automatically
    public static boolean CSAutoTracking;

    //Show old car picker
    public static boolean CSUseOldCarPicker = false; //True - old, False - new
    //Show old time picker
    public static boolean CSUseOldTimePicker = false; //True - old, False - new

    //Private constructor
    private AppSettings() {
        //Prevent from instansiating
        if (INSTANCE != null) {
            throw new IllegalStateException("Already instantiated");
        }
    }

    /**
     * Returns the eagerly created instance, so it is never null once the class is loaded.
     */
    public static AppSettings getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null until initSettings or setDefaultContext has run.
     */
    public static Context getDefaultContext() {
        return defaultContext;
    }

    public static Activity getDefaultActivity() {
        return defaultActivity;
    }

    /**
     * The activity must be non-null, because its resources are read immediately after it is
     * stored.
     */
    public static void setDefaultActivity(Activity activity) {
        AppSettings.defaultActivity = activity;

        //Lock orientation to portrait on phones
        if (!activity.getResources().getBoolean(R.bool.isTablet)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Besides storing the context, it refreshes isTablet from the same resource and posts a
     * notification so that listeners can rebind to the new context.
     */
    public static void setDefaultContext(Context defaultContext) {
        AppSettings.defaultContext = defaultContext;

        isTablet = defaultContext.getResources().getBoolean(R.bool.isTablet);

        NotificationCenter.postNotification(NotificationCenter
                .CSNotificationAppSettingsNewContext);
    }

    /**
     * Must run before any settings or server call. The order matters: the context is stored first
     * because syncLocalSettingsVariables at the end reads it through the default shared
     * preferences.
     */
    public static void initSettings(Context context) {
        defaultContext = context;

        //Set default companyID if specified in Config
        if (!Config.CSGeneric) {
            // Non-generic builds write the configured company ID into the defaults store first, so
            // that ID is the one read back on the next line.
            DefaultsManager.setDefaultCompanyID(Config.CSHCompanyID);
        }

        //Copy default company ID locally from defaults manager
        //Every time an application runs this CompanyID is taken
        AppSettings.CSCompanyID = DefaultsManager.getDefaultCompanyID();

        //Read mangifest variables
        try {
            // versionName later becomes the key looked up in the server's version-control list; if
            // reading it throws, the earlier value is kept.
            CSAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            //Do nothing
        }

        // Create global configuration and initialize ImageLoader with this configuration
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();

        // Five loader threads run below normal priority in FIFO order, with a 2 MB LRU memory
        // cache and an unlimited disk cache in the app cache directory using hash-based file
        // names. Images are decoded as RGB_565 with integer subsampling by default.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(480, 800)
                .diskCacheExtraOptions(480, 800, null)
                .threadPoolSize(5)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .diskCache(new UnlimitedDiskCache(StorageUtils.getCacheDirectory(context)))
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(100)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(context))
                .defaultDisplayImageOptions(options)
                .writeDebugLogs()
                .build();
        // ImageLoader is a process-wide singleton, so this init must happen before any other code
        // loads images through it.
        ImageLoader.getInstance().init(config);

        //Initialize tracking manager
        TrackingManager.getInstance();

        //Sync local setting variables
        syncLocalSettingsVariables();
    }

    /**
     * Reads the auto-tracking preference, which defaults to true when never stored; call it again
     * after the preference changes so CSAutoTracking follows it.
     */
    public static void syncLocalSettingsVariables() {
        CSAutoTracking = PreferenceManager.getDefaultSharedPreferences(defaultContext).getBoolean("preference_key_auto_tracking", true);
    }

    /**
     * Cycles the testing URL: live goes to test, test goes to live, and any other value goes to
     * test. It only changes CSLocalTestingApiURL, which initGlobalSettings applies when
     * Config.CSLocalTesting is set, so the switch takes effect on the next settings load.
     */
    public static void toggleAPI() {
        if (CSLocalTestingApiURL.equals(CSServerLiveURL)) {
            CSLocalTestingApiURL = CSServerTestURL;
            GlobalNotifier.displayInfoMessage("Switched to TEST");
        } else if (CSLocalTestingApiURL.equals(CSServerTestURL)) {
            CSLocalTestingApiURL = CSServerLiveURL;
            GlobalNotifier.displayInfoMessage("Switched to LIVE");
        } else {
            CSLocalTestingApiURL = CSServerTestURL;
            GlobalNotifier.displayInfoMessage("Switched to TEST");
        }
    }

    /**
     * Uses CSAPIURL when it is non-null and non-empty; otherwise it uses the live URL, so calls
     * made before a config load succeeds go to live.
     */
    public static String baseURL() {
        String baseUrl;
        if (AppSettings.getInstance().CSAPIURL != null && !AppSettings.getInstance().CSAPIURL.equals(""))
            baseUrl = AppSettings.getInstance().CSAPIURL;
        else
            baseUrl = AppSettings.CSServerLiveURL;
        return baseUrl;
    }

    /**
     * Both base URLs end with a slash, so the result is the base followed directly by v1/client/.
     */
    public static String apiURL() {
        return baseURL() + "v1/client/";
    }

    /**
     * Same value as baseURL, kept as a separate entry point for document links.
     */
    public static String documentsURL() {
        return baseURL();
    }

    /**
     * Acccess to all the global settings received at start from the server
     */
    public void initGlobalSettings(MapCallback completionBlock) {
        // Re-reads the stored company ID, then empties CSAPIURL so that baseURL points at live
        // until the response picks an API.
        AppSettings.CSCompanyID = DefaultsManager.getDefaultCompanyID();
        AppSettings.getInstance().CSAPIURL = "";

        // In local-testing builds the toggled URL is used and persisted as lastApiUsed before the
        // request goes out.
        if (Config.CSLocalTesting) {
            AppSettings.getInstance().CSAPIURL = AppSettings.CSLocalTestingApiURL;
            DefaultsManager.writeStringToFile(AppSettings.getInstance().CSAPIURL, "lastApiUsed");
        }

        // The callback runs once the query finishes, with errorString and records filled in on the
        // request object.
        final SQGetConfig request = new SQGetConfig(getDefaultContext());
        request.Start("", "", new SQResult() {
            @Override
            public void onComplete() {
                if (request.errorString.equals(SQError.NoErr)) {
                    if (Config.CSLocalTesting)
                        AppSettings.getInstance().CSAPIURL = AppSettings.CSLocalTestingApiURL;
                    else {
                        try {
                            // The API choice lives under app.mobile.versionControl; any missing
                            // level throws and drops to the live fallback in the catch below.
                            JSONObject mobileDict = request.records.getJSONObject("app").getJSONObject("mobile");

                            String defaultAPI = mobileDict.getJSONObject("versionControl").getString("default");
                            if (defaultAPI == null) defaultAPI = AppSettings.CSServerLiveURL;

                            String targetAPI = null;

                            // Each array element maps version names to an API name, and the first
                            // element that contains this app's version wins.
                            JSONArray versions = mobileDict.getJSONObject("versionControl").getJSONObject("android").getJSONArray("passenger");
                            if (versions != null) {
                                for (int i = 0; i < versions.length(); i++) {
                                    JSONObject someVersion = versions.getJSONObject(i);
                                    try {
                                        // getString throws when the key is absent, and the catch
                                        // moves on to the next entry. For entries
                                        // [{"1.0":"test"},{"2.3":"live"}] and version 2.3, the
                                        // first lookup throws and the second yields "live".
                                        targetAPI = someVersion.getString(AppSettings.CSAppVersion);
                                        if (targetAPI != null) break;
                                    } catch (Exception e) {
                                        //Version not listed in this entry
                                    }
                                }
                            }

                            // When no entry lists this version, the versionControl default
                            // applies.
                            if (targetAPI == null) targetAPI = defaultAPI;

                            // Only the exact value "live" selects the live URL; "test" or any
                            // other value selects the test URL.
                            if (targetAPI.equals("live")) AppSettings.getInstance().CSAPIURL = AppSettings.CSServerLiveURL;
                            else AppSettings.getInstance().CSAPIURL = AppSettings.CSServerTestURL;
                        } catch (Exception e) {
                            // Any parse failure in the version-control block falls back to the
                            // live API.
                            AppSettings.getInstance().CSAPIURL = AppSettings.CSServerLiveURL;
                        }
                    }
                    // The chosen API is persisted as lastApiUsed.
                    DefaultsManager.writeStringToFile(AppSettings.getInstance().CSAPIURL, "lastApiUsed");

                    // Its result replaces errorString, which decides both the notification posted
                    // and the value passed to the completion block below.
                    request.errorString = readApplicationSettings(request.records);
                    // Its returned error is not used here, so missing payment data does not fail
                    // the settings load; getPaymentDetails is the path that reports it.
                    readPaymentMethodsFromJson(request.records);
                }

                //Check if user backgorund image has been updated
                String cachedImageName = DefaultsManager.readStringFromFile("CSCompanyAppBackgroundImageName");
                // This check runs on failure too, using whatever portrait URL is currently held,
                // and the image is refetched when no name is cached or the file name has changed.
                String newImageName = Utilities.getFileNameFromPath(AppSettings.getInstance().CSAppBackgroundPortraitURL);
                if (cachedImageName == null || cachedImageName.equals("") || !cachedImageName.equals(newImageName)) {
                    getAppBackgroundImage(null);
                }

                // Listeners learn the outcome through these notifications; the completion block
                // gets the same error string.
                if (request.errorString.equals(SQError.NoErr))
                    NotificationCenter.postNotification(NotificationCenter.CSNotificationApplicationSettingsFetched);
                else
                    NotificationCenter.postNotification(NotificationCenter.CSNotificationApplicationSettingsFailed);

                // The map argument is always null here; callers get only the error string.
                if (completionBlock != null)
                    completionBlock.onComplete(request.errorString, null);
            }
        });
    }

    //Read application settings from jsonObject and populate appSettings variables
    private String readApplicationSettings(JSONObject records) {
        // Returned unchanged at the end, because problems inside the response are handled block by
        // block with defaults rather than reported.
        String errorString = SQError.NoErr;
        // Reset on every load, since nothing in the server response sets it.
        CSUseOldCarPicker = false;

        //Read server JSON
        JSONObject globalDict = records.optJSONObject("global");
        // The global, company, passengerApplication and localization objects are dereferenced
        // below without null checks, so the response must contain all of them.
        JSONObject companyDict = globalDict.optJSONObject("company");
        JSONObject passengerAppDict = records.optJSONObject("passengerApplication");
        JSONObject localizationDict = records.optJSONObject("localization");
        JSONObject mapDict = records.optJSONObject("map");

        // Null when absent, which makes getCompanyLogo fall back to the logo name cached for this
        // company.
        CSCompanyLogoURL = companyDict.optString("logo", null);
        CSCompanyName = companyDict.optString("name", LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unspecified));
        CSCompanyEmail = companyDict.optString("email", LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unspecified));
        CSCompanyWebsite = companyDict.optString("website", LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unspecified));
        CSCompanyAddress = companyDict.optString("address", LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unspecified));
        CSCompanyPhoneNumber1 = companyDict.optString("phoneNumber1", LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unspecified));
        CSCompanyPhoneNumber2 = companyDict.optString("phoneNumber2", LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unspecified));
        CSCompanyPhoneNumber3 = companyDict.optString("phoneNumber3", LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unspecified));
        // webSiteAddress overrides website, and the value just read stays when it is absent.
        CSCompanyWebsite = companyDict.optString("webSiteAddress", CSCompanyWebsite);
        // The first server option that is one of the three supported maps wins, so
        // ["other","mapbox","google"] gives "mapbox". The field is not cleared first, so if
        // nothing matches, a value from an earlier load survives and openstreet applies only on
        // the first load.
        try {
            ArrayList<String> availableOptions = new ArrayList<>();
            availableOptions.add("google");
            availableOptions.add("mapbox");
            availableOptions.add("openstreet");

            JSONArray serverOptions = mapDict.getJSONArray("displayedMap");
            for (int i = 0; i < serverOptions.length(); i++) {

                String option = serverOptions.getString(i);

                if (availableOptions.contains(option)) {
                    CSDisplayedMap = option;
                    break;
                }
            }

            if (CSDisplayedMap == null)
                CSDisplayedMap = "openstreet";

        } catch (Exception e) {
            // A missing map object or displayedMap array gives openstreet.
            CSDisplayedMap = "openstreet";
        }

        try {
            // Kept from earlier loads if the app object is missing.
            CSCompanySupportEmail = records.getJSONObject("app").optString("email", LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unspecified));
        } catch (Exception e) {
            //Do nothing
        }

        //SERVER CALL : J - MISC. ITEMS
        CSCompanyTimeZone = localizationDict.optString("timezone");
        // optString without a fallback returns "" for a missing key.
        CSLocalizationCountryLong = localizationDict.optString("countryLongName");
        CSLocalizationCountryShort = localizationDict.optString("countryShortCode");
        CSLocalizationLanguage = localizationDict.optString("language");
        CSLocalizationCurrencyCode = localizationDict.optString("currencyStringCode");

        CSTrackingUpdateInterval = passengerAppDict.optInt("trackingUpdateInterval", 10);
        if (CSTrackingUpdateInterval < 10) CSTrackingUpdateInterval = 10;

        // Post-booking payments are on unless the flag is present and set to something other than
        // 1.
        CSPaymentEnableClientPostBookingPayments = passengerAppDict.optInt("enablePostBookingPayment", 1) == 1;

        //Set Radar Search Radius
        CSRadarSearchRadius = passengerAppDict.optInt("radiusToDisplayPOI");

        //Cancel when no driver from SAOD check
        CSADCancelNoDriverBookings = passengerAppDict.optInt("cancelBookingWhenNoDriverFromAD", 1) == 1;

        // The taxi regime defaults to on; forcing it defaults to off.
        CSEnableTaxiRegime = passengerAppDict.optInt("enableTaxiRegime", 1) == 1;
        CSForceTaxiRegime = passengerAppDict.optInt("force_taxi_regime", 0) == 1;

        // Both credit-card requirements default to off.
        CSLoginRequiresCreditCard = passengerAppDict.optInt("login_requires_credit_card", 0) == 1;
        CSBookRequiresCreditCard = passengerAppDict.optInt("book_requires_credit_card", 0) == 1;

        // Deleting a card is allowed by default; checking active bookings first is off by default.
        CSCreditCardDeletionEnabled = passengerAppDict.optInt("can_delete_credit_card", 1) == 1;
        CSCreditCardDeletionChecksActiveBookings = passengerAppDict.optInt("credit_card_deletion_checks_active_bookings", 0) == 1;


        //Get unit of measure for the current application (1 - metric, 2 - imperial)
        if (globalDict.optString("unitOfMeasure").toLowerCase().contains("imperial")) {
            // The code matches the word "imperial" anywhere in the value, so "Imperial units" also
            // selects miles.
            CSUnitSystem = UnitSystem.UnitSystemImperial;
            CSUnitOfMeasure = "imperial";
            CSUnitOfMeasureSymbol = "mi";
        } else {
            CSUnitSystem = UnitSystem.UnitSystemMetric;
            CSUnitOfMeasure = "metric";
            CSUnitOfMeasureSymbol = "km";
        }

        //SERVER CALL : E - DRIVERS CAR TYPES DATA FOR THE CURRENT BUILD
        if (passengerAppDict.optJSONArray("carTypes") != null) {
            // A present but unparsable array leaves the list null, while a missing array gives an
            // empty list, so readers must handle both.
            try {
                Gson gson = new Gson();

                CSAllowedCarTypes = gson.fromJson(passengerAppDict
                        .optJSONArray("carTypes")
                        .toString(), new TypeToken<ArrayList<String>>() {
                }.getType());

            } catch (Exception e) {
                CSAllowedCarTypes = null;
            }

        } else {
            CSAllowedCarTypes = new ArrayList<String>();
        }

        //Mobile passenger
        JSONObject shuttleDict = records.optJSONObject("shuttle");
        JSONObject shuttleMobilePassenger = null;
        if (shuttleDict != null)
            shuttleMobilePassenger = shuttleDict.optJSONObject("mobilePassenger");

        // The enabled flag defaults to 1, so a shuttle object with no enabled key counts as
        // enabled.
        if (shuttleDict != null && shuttleMobilePassenger != null && shuttleDict.optInt("enabled", 1) == 1) {
            CSShuttleEnabled = shuttleDict.optInt("enabled", 1) == 1;

            if (CSShuttleEnabled) {
                // idCarType defaults to 0 when absent.
                CSShuttleIDCarType = shuttleDict.optInt("idCarType");

                // force and default both default to 1, so a mobilePassenger object without them
                // makes the shuttle the only and default mode.
                CSShuttleOnly = shuttleMobilePassenger.optInt("force", 1) == 1;
                CSShuttleDefault = shuttleMobilePassenger.optInt("default", 1) == 1;

                // maxPassengers defaults to 0.
                CSShuttleMaxPassengers = shuttleDict.optInt("maxPassengers", 0);
                CSShuttleShowAirportOptions = shuttleMobilePassenger.optInt("enableAirportSelector", 1) == 1;

                CSShuttleFreeHandLuggage = 1;
                CSShuttleFreeCheckinLuggage = 1;
            } else {
                CSShuttleOnly = false;
                CSShuttleDefault = false;
            }
        } else {
            CSShuttleOnly = false;
            CSShuttleEnabled = false;
            CSShuttleDefault = false;
        }

        // booking is dereferenced without a check; the wheelchair settings are updated only when
        // its object is present.
        JSONObject wheelchairDict = records.optJSONObject("booking").optJSONObject("wheelchair");
        if (wheelchairDict != null) {
            CSShuttleWheelchairEnabled = wheelchairDict.optInt("enabled", 0) == 1;
            CSShuttleWheelchairTimeNotice = wheelchairDict.optInt("advanceNotice", 0);
        }

        try {
            // Both keys sit in one try, so a missing api or mapQuest object skips the Google key
            // as well, and both keep their previous values.
            CSApiKeyMapQuest = records.optJSONObject("api").optJSONObject("mapQuest").optString("apiKey", "");
            CSApiKeyGoogle = records.optJSONObject("api").optJSONObject("google").optString("apiKeyPassengerIos", "");
        } catch (Exception e) {
            //Ignore this
        }

        try {
            // A missing map.conf.mapBox path keeps the previous key.
            CSApiKeyMapBox = records.optJSONObject("map").optJSONObject("conf").optJSONObject("mapBox").optString("androidApiKey", "");
        } catch (Exception e) {
            //Ignore this
        }

        // The node object is required; its fields fall back to "", 0 and "".
        CSNotificationServerHost = records.optJSONObject("node").optString("host", "");
        CSNotificationServerPort = records.optJSONObject("node").optInt("port", 0);
        CSNotificationServerProtocol = records.optJSONObject("node").optString("protocol", "");

        //Get booking data
        CSBookingMaxViaLocations = records.optJSONObject("booking").optInt("maxViaLocations", 3);
        // quickReturnDelay defaults to 10.
        CSBookingReturnDriverWaitTime = records.optJSONObject("booking").optInt("quickReturnDelay", 10);

        // pickupTimeThreshold must exist, and its bounds default to -1 when missing.
        CSBookingTimeTresholdFrom = records.optJSONObject("booking").optJSONObject("pickupTimeThreshold").optInt("from", -1);
        CSBookingTimeTresholdTo = records.optJSONObject("booking").optJSONObject("pickupTimeThreshold").optInt("to", -1);

        //Get hubble data
        try {
            // The enabled flag defaults to 1; a missing autocomplete object throws and is caught
            // below, turning Hubble off.
            CSAutocompleteHubbleEnabled = records.optJSONObject("autocomplete").optInt("enabled", 1) == 1;
            CSAutocompleteType = records.optJSONObject("autocomplete").optString("autocompleteType", "geocode");

            // optString with a null fallback returns null only when the key is missing, so bounds
            // are parsed only when the server sends them.
            if (records.optJSONObject("autocomplete").optString("autocompleteBounds", null) != null) {
                Gson gson = new Gson();
                CSAutocompleteBounds = gson.fromJson(records.optJSONObject("autocomplete").optString("autocompleteBounds", ""), CoordinateBounds.class);
            }

            // Bounds from an earlier load stay in place if none are sent now, so the center and
            // radius are recomputed from them.
            if (CSAutocompleteBounds != null) {
                Location southwest = new Location("");
                Location northeast = new Location("");

                southwest.setLatitude(CSAutocompleteBounds.south);
                southwest.setLongitude(CSAutocompleteBounds.west);

                northeast.setLatitude(CSAutocompleteBounds.north);
                northeast.setLongitude(CSAutocompleteBounds.east);

                // The search center is the midpoint between the south-west and north-east corners.
                CSAutocompleteCenter = Utilities.findCenterPoint(southwest, northeast);
                // The radius is half the corner-to-corner distance in metres. The cast truncates
                // before the integer division, so a 20001.6 m diagonal gives 20001 / 2 = 10000.
                CSAutocompleteRadius = (int) (southwest.distanceTo(northeast)) / 2;
            }

        } catch (Exception e) {
            // Any failure in this block turns Hubble off but keeps the other autocomplete fields
            // as they were.
            CSAutocompleteHubbleEnabled = false;
        }

        // driverApplication is dereferenced unchecked; any non-zero value enables automatic
        // credit, and a missing key reads as 0, so false.
        JSONObject driverApplication = records.optJSONObject("driverApplication");
        CSPaymentAutomaticCredit = driverApplication.optInt("automatic_credit_payment") != 0;

        //Read GPS offline removal treshold
        try {
            // getLong throws when the threshold is missing, leaving null, so readers must handle
            // null rather than zero.
            CSGPSOfflineRemovalTreshold = records.getJSONObject("map").getLong("driverUpdateThreshold");
        } catch (Exception e) {
            CSGPSOfflineRemovalTreshold = null;
        }

        //Get custom search for point-to-point address search (1 - google, 2 - custom)
        try {
            // Any missing level of customSearch.categories throws and leaves both point-to-point
            // modes unchanged.
            JSONArray customSearch = records.getJSONObject("customSearch").getJSONArray("categories");

            for (int i = 0; i < customSearch.length(); i++) {
                JSONObject searchSet = customSearch.getJSONObject(i);

                // The category is matched by its exact name; its inputs.Shuttle.p value picks the
                // pickup source and d picks the dropoff source.
                if (searchSet.getString("name").equals("Mobile Point-to-Point")) {
                    if (searchSet.getJSONObject("inputs").getJSONObject("Shuttle").getString("p").equals("google")) {
                        shuttleSearcherPointToPointPickup = POIManager.AutocompleteSourceGoogle;
                    } else if (searchSet.getJSONObject("inputs").getJSONObject("Shuttle").getString("p").equals("custom")) {
                        shuttleSearcherPointToPointPickup = POIManager.AutocompleteSourceHubble;
                    }

                    if (searchSet.getJSONObject("inputs").getJSONObject("Shuttle").getString("d").equals("google")) {
                        shuttleSearcherPointToPointDropoff = POIManager.AutocompleteSourceGoogle;
                    } else if (searchSet.getJSONObject("inputs").getJSONObject("Shuttle").getString("d").equals("custom")) {
                        shuttleSearcherPointToPointDropoff = POIManager.AutocompleteSourceHubble;
                    }
                }
            }

        } catch (Exception e) {
            //Keep the current point-to-point pickup and dropoff modes
        }

        try {
            // All four referral values must parse, or the catch resets the whole set.
            JSONObject referal = records.getJSONObject("backofficeApplication").getJSONObject("referralVoucher");

            CSReferalEnabled = referal.getInt("enabled") == 1;
            CSReferalVoucherType = referal.getString("type");
            CSReferalVoucherValue = referal.getDouble("value");
            CSReferalVoucherDuration = referal.getInt("availableFor");

        } catch (Exception e) {
            CSReferalEnabled = false;
            CSReferalVoucherType = "0";
            CSReferalVoucherValue = 0;
            CSReferalVoucherDuration = 0;
        }
        
        //Advanced Customization
        JSONObject advancedCustomization = passengerAppDict.optJSONObject("advancedCustomization");
        // Defaults win when the block is missing or useDefaultColors is 1 or absent; only another
        // explicit value applies the custom colors.
        boolean useDefaults = false;
        if (advancedCustomization == null || advancedCustomization.optInt("useDefaultColors", 1) == 1)
            useDefaults = true;
        else if (advancedCustomization.optInt("useDefaultColors", 1) == 1)
            useDefaults = true;

        if (!useDefaults) {
            // The colors go into ColorManager's static fields as raw strings, with "" for any
            // missing key.
            ColorManager.backgroundColor = advancedCustomization.optString("backgroundColor", "");
            ColorManager.controlsColor = advancedCustomization.optString("tintColor", "");
            ColorManager.inputTextColor = advancedCustomization.optString("textBoxColor", "");
            ColorManager.labelsColor = advancedCustomization.optString("labelsColor", "");
            ColorManager.textColor = advancedCustomization.optString("textColor", "");
        }

        // hideDevCredit defaults to 1, so the credit is hidden whenever the block exists without
        // that key.
        if (advancedCustomization != null) {
            CSAppBackgroundPortraitURL = advancedCustomization.optString("appBackgroundPortraitURL", "");
            CSAppBackgroundLandscapeURL = advancedCustomization.optString("appBackgroundLandscapeURL", "");
            CSCustomSupportEmail = advancedCustomization.optString("supportEmail", CSCompanySupportEmail);
            CSHideDevCredit = advancedCustomization.optInt("hideDevCredit", 1) == 1;
        }

        //Ensure that the CSForceTaxiRegime is false when taxi regime is disabled or shuttle is enabled
        if (!CSEnableTaxiRegime || CSShuttleEnabled) {
            CSForceTaxiRegime = false;
        }

        // The error string is always NoErr at this point.
        return errorString;
    }

    /**
     * Resolves a file name from the portrait URL, else from the cached name, else "defaultImage",
     * then loads it through DefaultsManager; the callback always receives NoErr, with the object
     * null when loading failed.
     */
    public static void getAppBackgroundImage(final ObjectCallback callback) {
        String imageName = null;

        if (AppSettings.getInstance().CSAppBackgroundPortraitURL != null && !AppSettings.getInstance().CSAppBackgroundPortraitURL.equals(""))
            imageName = Utilities.getFileNameFromPath(AppSettings.getInstance().CSAppBackgroundPortraitURL);
        else
            imageName = DefaultsManager.readStringFromFile("CSCompanyAppBackgroundImageName");

        // A null or empty name from both sources falls back to "defaultImage".
        if (imageName == null || imageName.equals("")) imageName = "defaultImage";

        final String finalImageName = imageName;
        DefaultsManager.loadImageFromUrl(imageName, AppSettings.getInstance().CSAppBackgroundPortraitURL, false, new ObjectCallback() {
            @Override
            public void onComplete(Object object, String errorString) {
                // The name is recorded only when an image came back, so a failed load is retried
                // at the next settings check.
                if (object != null)
                    DefaultsManager.writeStringToFile(finalImageName, "CSCompanyAppBackgroundImageName");

                if (callback != null)
                    callback.onComplete(object, SQError.NoErr);
            }
        });
    }

    /**
     * Builds the company-scoped name, so company ID "42" gives "42CompanyLogo.png".
     */
    public String companyLogoImageName() {
        return CSCompanyID + CSCompanyLogoName;
    }

    /**
     * Same name resolution as the background image, but with a per-company cache key, so switching
     * company does not reuse another company's logo name.
     */
    public void getCompanyLogo(final SimpleImageLoadingListener completionBlock) {
        String imageName = null;
        String imageUrl = CSCompanyLogoURL;

        if (imageUrl != null && !imageUrl.equals(""))
            imageName = Utilities.getFileNameFromPath(imageUrl);
        else
            imageName = DefaultsManager.readStringFromFile("CSDefaultCompanyLogo" + CSCompanyID);

        // This applies when there is neither a URL nor a cached name for this company.
        if (imageName == null || imageName.equals("")) imageName = companyLogoImageName();

        final String finalImageName = imageName;
        DefaultsManager.loadImageFromUrl(imageName, CSCompanyLogoURL, false, new ObjectCallback() {
            @Override
            public void onComplete(Object object, String errorString) {
                // A failed load falls back to the bundled generic logo, which needs
                // defaultActivity to be set; only a real download is recorded for this company.
                if (object == null)
                    object = BitmapFactory.decodeResource(getDefaultActivity().getResources(), R.drawable.generic_logo);
                else
                    DefaultsManager.writeStringToFile(finalImageName, "CSDefaultCompanyLogo" + AppSettings.CSCompanyID);

                // The listener receives the logo URL, no view and the bitmap, which is never null
                // after the fallback.
                if (completionBlock != null)
                    completionBlock.onLoadingComplete(CSCompanyLogoURL, null, (Bitmap) object);
            }
        });
    }

    /**
     * Decides whether automatic dispatch applies to a booking by chaining two queries: dispatcher
     * status, then the AD rules for the pickup's weekday. The block is called exactly once on each
     * path.
     */
    public void getADRuleForBooking(final Booking_Obj someBooking, final ADRuleBlock completionBlock) {
        // Shuttle bookings skip both queries and report no rule, disabled and no error.
        if (someBooking.isShuttleTransport) {
            completionBlock.onComplete(null, false, SQError.NoErr);
            return;
        }

        final SQGetDispatcherStatus dispatcherRequest = new SQGetDispatcherStatus(getDefaultContext());
        dispatcherRequest.Start(new SQResult() {
            @Override
            public void onComplete() {
                // A failed status query passes its error through with no rule; an inactive
                // dispatcher reports no rule and no error.
                if (dispatcherRequest.errorString.equals(SQError.NoErr)) {
                    if (dispatcherRequest.dispatcherStatus) {
                        Date pickupDate = Utilities.getDateFromString(someBooking.Booking.pickup_time);

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(pickupDate.getTime());
                        // Calendar numbers Sunday 1 to Saturday 7, and the shift makes Monday 1
                        // through Sunday 7: Wednesday (4) becomes 3, and Sunday (1) becomes 0 and
                        // then 7.
                        int weekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                        if (weekDay == 0) weekDay = 7;

                        final SQGetAdRules request = new SQGetAdRules(getDefaultContext());
                        // The pickup date is passed as both the start and the end of the queried
                        // range.
                        request.Start(weekDay, pickupDate, pickupDate, new SQResult() {
                            @Override
                            public void onComplete() {
                                ADRule someRule = null;

                                // Only the first returned rule is considered; an empty list leaves
                                // it null.
                                if (request.rules.size() > 0)
                                    someRule = request.rules.get(0);

                                boolean adEnabled = false;
                                // The rule must exist, be enabled as "1" and use "auto" allocation
                                // before any time check applies.
                                if (someRule != null && someRule.rules != null && someRule.enabled.equals("1")
                                        && someRule.rules.allocate != null && someRule.rules.allocate.equals("auto")) {
                                    //Automatic dispatch timeout is valid and grater then zero
                                    try {
                                        // A non-positive accept timeout disables dispatch even for
                                        // an otherwise valid rule.
                                        if (someRule.rules.acceptJobTimeout <= 0) {
                                            adEnabled = false;
                                        } else if (someRule.rules.startDispatchBeforePickupTime == 0) {
                                            adEnabled = true;
                                        } else {
                                            // The window runs from the start offset before pickup
                                            // to the stop offset after it. With pickup at 10:00,
                                            // start 30 and stop 5, the window is 09:30 to 10:05,
                                            // so a check at 09:45 enables dispatch.
                                            Date start = new Date(pickupDate.getTime() - someRule.rules.startDispatchBeforePickupTime * 60 * 1000);
                                            Date stop = new Date(pickupDate.getTime() + (someRule.rules.stopDispatchBeforePickupTime) * 60 * 1000);

                                            Date currentDate = new Date();

                                            // Both comparisons are strict, so the exact start and
                                            // stop instants fall outside the window.
                                            if (currentDate.compareTo(start) > 0 && currentDate.compareTo(stop) < 0)
                                                adEnabled = true;
                                            else
                                                adEnabled = false;
                                        }
                                    } catch (Exception e) {
                                        //Keep AD enabled false
                                    }
                                }

                                // The rule is returned even when dispatch is disabled, along with
                                // the rules query's error string.
                                completionBlock.onComplete(someRule, adEnabled, request.errorString);
                            }
                        });
                    } else {
                        completionBlock.onComplete(null, false, SQError.NoErr);
                    }
                } else {
                    completionBlock.onComplete(null, false, dispatcherRequest.errorString);
                }
            }
        });
    }

    /**
     * Fetches config/public and parses only the payment methods from its records object; the
     * completion block receives the parse or request error.
     */
    public void getPaymentDetails(final StringCallback completionBlock) {
        final ServerQuery request = new ServerQuery(getDefaultContext(), Request.Method.GET);
        request.SetPath("config/public");
        request.SetResultCallback(new SQResult() {
            @Override
            public void onComplete() {
                if (request.errorString.equals(SQError.NoErr))
                    request.errorString = readPaymentMethodsFromJson(request.serverResponse.optJSONObject("records"));

                if (completionBlock != null)
                    completionBlock.onComplete(request.errorString);
            }
        });
        // Start is called after the callback is attached so that the result is not missed.
        request.Start();
    }

    /**
     * Builds the list of enabled, supported payment methods and hands it to PaymentManager. When
     * records or their paymentMethods object is missing, it returns a localized error and leaves
     * PaymentManager untouched.
     */
    public String readPaymentMethodsFromJson(JSONObject records) {
        String errorString = SQError.NoErr;

        if (records != null && records.optJSONObject("paymentMethods") != null) {
            ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
            ArrayList<String> availablePaymentMethods = new ArrayList<>();
            // Keys are compared in lowercase against this list, so "PayPal" and "paypal" both
            // qualify.
            availablePaymentMethods.add("cash");
            availablePaymentMethods.add("braintree");
            availablePaymentMethods.add("paypal");
            availablePaymentMethods.add("instapago");

            JSONObject paymentMethodsDict = records.optJSONObject("paymentMethods");

            String unparsablePaymentMethods = "";

            String showAll = "showAll";

            JSONObject passengerAppJson = records.optJSONObject("passengerApplication");
            if (passengerAppJson != null) {
                // Without a passengerApplication object, the previous default method is kept
                // unless it was null.
                CSDefaultCreditPaymentMethod = passengerAppJson.optString("defaultCreditPaymentMethod", null);
            }
            if (CSDefaultCreditPaymentMethod == null)
                CSDefaultCreditPaymentMethod = showAll;

            // The list follows the key order of the JSON object.
            for (Iterator<String> iterator = paymentMethodsDict.keys(); iterator.hasNext(); ) {
                String paymentKey = iterator.next();

                if (availablePaymentMethods.contains(paymentKey.toLowerCase())) {
                    // With "showAll", every supported key passes. Otherwise only the key that
                    // equals the default exactly (case-sensitive) or the key matching the cash
                    // constant passes, so with default "paypal" a "braintree" entry is skipped.
                    if (CSDefaultCreditPaymentMethod.equals(showAll) ||
                            paymentKey.equals(CSDefaultCreditPaymentMethod) ||
                            paymentKey.toLowerCase().equals(CSPaymentMethod.Cash)) {
                        try {
                            JSONObject paymentMethodDict = paymentMethodsDict.getJSONObject(paymentKey);

                            PaymentMethod paymentMethod = new PaymentMethod();
                            // enabled and name are required; a missing one throws and adds the key
                            // to the unparsable list instead of the result.
                            paymentMethod.enabled = paymentMethodDict.getInt("enabled") == 1;
                            paymentMethod.friendlyName = paymentMethodDict.getString("name");
                            paymentMethod.name = paymentKey;

                            // Provider credentials come from a sibling object under a fixed key
                            // such as "payPal"; a missing object throws and marks the method
                            // unparsable.
                            if (paymentKey.toLowerCase().equals("judopay")) {
                                CSPaymentJudoToken = paymentMethodsDict.getJSONObject("judoPay").getString("token");
                                CSPaymentJudoSecret = paymentMethodsDict.getJSONObject("judoPay").getString("secret");
                                CSPaymentJudoAVS = paymentMethodsDict.getJSONObject("judoPay").getInt("token") == 1;
                                CSPaymentJudoID = paymentMethodsDict.getJSONObject("judoPay").getString("id");

                            } else if (paymentKey.toLowerCase().equals("paypal")) {
                                CSPaymentPayPalMerchantID = paymentMethodsDict.getJSONObject("payPal").getString("id");
                                CSPaymentPayPalMerchantSecret = paymentMethodsDict.getJSONObject("payPal").getString("signature");
                            } else if (paymentKey.toLowerCase().equals("stripe")) {
                                CSPaymentStripeSecretKey = paymentMethodsDict.getJSONObject("stripe").getString("secretKey");
                                CSPaymentStripePublicKey = paymentMethodsDict.getJSONObject("stripe").getString("publishableKey");
                            } else if (paymentKey.toLowerCase().equals("braintree")) {
                                CSPaymentStripeSecretKey = paymentMethodsDict.getJSONObject("braintree").getString("merchantId");
                                CSPaymentStripePublicKey = paymentMethodsDict.getJSONObject("braintree").getString("privateKey");
                                CSPaymentStripePublicKey = paymentMethodsDict.getJSONObject("braintree").getString("publicKey");
                            }

                            // Disabled methods are dropped silently, unlike unparsable ones.
                            if (paymentMethod.enabled)
                                paymentMethods.add(paymentMethod);
                        } catch (Exception e) {
                            // Failed keys accumulate separated by spaces, for example "paypal
                            // braintree ", for the warning below.
                            unparsablePaymentMethods += paymentKey + " ";
                        }
                    }
                }
            }

            // The previous list is replaced even when the new one is empty.
            PaymentManager.setPaymentMethods(paymentMethods);

            if (!unparsablePaymentMethods.equals("")) {
                GlobalNotifier.displayWarningMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cannot_payment_details_for) + ": " + unparsablePaymentMethods);
            }

        } else {
            // No paymentMethods data gives a two-line localized failure message instead of NoErr.
            return LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_payment_details_failed) + "\n" + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
        }

        return errorString;
    }

    /**
     * Writes the bitmap as a PNG at quality 100 to /temp under external storage, deleting any old
     * file first. The file name is fixed and shared across companies, and failures are printed
     * rather than thrown.
     */
    public static void saveImageToLocalStore(Bitmap finalBitmap) {

        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root);
        myDir.mkdirs();
        // File joins the leading-slash child onto the parent, so the path becomes the storage root
        // followed by /temp/CompanyLogo.png.
        String fname = "/temp/" + CSCompanyLogoName;
        File file = new File(myDir, fname);
        if (file.exists())
            file.delete();

        try {
            boolean dirExists = true;
            // The temp folder is created when missing, and the bitmap is written only if the
            // folder exists afterwards.
            File folder = new File(Environment.getExternalStorageDirectory() + "/temp");

            if (!folder.exists()) {
                dirExists = folder.mkdir();
            }

            if (dirExists) {
                FileOutputStream out = new FileOutputStream(file);
                finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

                out.flush();
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads from the same /temp folder that saveImageToLocalStore writes to; returns null when the
     * file is missing or cannot be decoded.
     */
    public static Bitmap loadImageFromLocalStore(String imageURI) {
        Bitmap bitmap = null;
        try {

            String photoPath = Environment.getExternalStorageDirectory() + "/temp/" + imageURI;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at full 32-bit color, unlike the RGB_565 default of the image loader.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFile(photoPath, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Tablets get the larger form text size, based on the isTablet flag set from resources.
     */
    public static int getFormTextSize() {
        return (isTablet) ? 25 : 16;
    }

    /**
     * toggleSoftInput flips the keyboard, so the result depends on its current state rather than
     * forcing it hidden; this needs defaultContext to be set.
     */
    public static void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getDefaultContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Also a toggle through defaultContext, so calling it while the keyboard is already shown may
     * hide it.
     */
    public static void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getDefaultContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }
}
