package driver.insoftdev.androidpassenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.util.TypedValue;

import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.enums.UnitSystem;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the whole app: sizes and view ids, server and display dates, prices,
 * distances and durations, URLs, files and phone intents. Helpers that need a context use
 * AppSettings.getDefaultContext() / getDefaultActivity().
 */
public final class Utilities {

    /**
     * Date fields as the server sends and takes them, read in the company's time zone.
     */
    private static final String ServerDateFormat = "yyyy-MM-dd HH:mm:ss";
    private static final String[] ServerDateFormatsAccepted = {ServerDateFormat, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private static final String NiceDateFormat = "EEE dd MMM yyyy, HH:mm";
    private static final String HourDateFormat = "HH:mm";

    /**
     * Average city speed used for a driver's ETA from a straight-line distance: 30 km/h.
     */
    private static final double AverageMetersPerMinute = 500;

    private Utilities() {
    }

    // --- Views

    /**
     * Converts a size in dp to pixels. Works before any activity exists, from the system display
     * metrics.
     */
    public static int getPixelsFromDP(int dp) {
        Context context = AppSettings.getDefaultContext();
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    /**
     * A view id that no other generated id and no aapt id uses.
     */
    public static int getNextViewID() {
        return ViewCompat.generateViewId();
    }

    // --- Dates

    private static TimeZone serverTimeZone() {
        String zone = AppSettings.getInstance().CSCompanyTimeZone;
        if (zone != null && !zone.equals("")) {
            TimeZone timeZone = TimeZone.getTimeZone(zone);
            // Unknown ids come back as GMT.
            if (timeZone.getID().equals(zone))
                return timeZone;
        }
        return TimeZone.getDefault();
    }

    /**
     * Null for null, "" or a string in none of the server's date formats.
     */
    public static Date getDateFromString(String serverDate) {
        if (serverDate == null || serverDate.trim().equals(""))
            return null;
        for (String format : ServerDateFormatsAccepted) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setTimeZone(serverTimeZone());
            parser.setLenient(false);
            try {
                return parser.parse(serverDate.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    /**
     * The inverse of getDateFromString, e.g. "2016-05-24 14:05:00". "" for null.
     */
    public static String getServerStringFromDate(Date date) {
        if (date == null)
            return "";
        SimpleDateFormat formatter = new SimpleDateFormat(ServerDateFormat, Locale.US);
        formatter.setTimeZone(serverTimeZone());
        return formatter.format(date);
    }

    /**
     * Date and time for the user, e.g. "Tue 24 May 2016, 14:05". "" for null.
     */
    public static String getNiceStringFromDate(Date date) {
        if (date == null)
            return "";
        return new SimpleDateFormat(NiceDateFormat, Locale.getDefault()).format(date);
    }

    /**
     * A server date string for the user. A string that does not parse is shown as it is.
     */
    public static String getNiceStringFromDateString(String serverDate) {
        Date date = getDateFromString(serverDate);
        if (date == null)
            return serverDate == null ? "" : serverDate;
        return getNiceStringFromDate(date);
    }

    /**
     * Time of day only, e.g. "14:05". "" for null.
     */
    public static String getHourStringFromDate(Date date) {
        if (date == null)
            return "";
        return new SimpleDateFormat(HourDateFormat, Locale.getDefault()).format(date);
    }

    /**
     * A server date string with how far it is from now, e.g. "Tue 24 May 2016, 14:05 (in 2
     * hours)". A string that does not parse is shown as it is.
     */
    public static String getPrettyTimeStringFromDate(String serverDate) {
        Date date = getDateFromString(serverDate);
        if (date == null)
            return serverDate == null ? "" : serverDate;
        CharSequence relative = DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
        return getNiceStringFromDate(date) + " (" + relative + ")";
    }

    /**
     * Rounds up to the next whole step of the given minutes, seconds cleared: 14:02:10 with 5
     * gives 14:05:00; 14:05:00 stays. Null for null.
     */
    public static Date roundDateToMinute(Date date, int minutes) {
        if (date == null)
            return null;
        long step = minutes * 60L * 1000L;
        if (step <= 0)
            return date;
        long rounded = ((date.getTime() + step - 1) / step) * step;
        return new Date(rounded);
    }

    // --- Prices, distances and durations

    private static String currencySymbol() {
        AppSettings settings = AppSettings.getInstance();
        if (settings.CSLocalizationCurrencySymbol != null && !settings.CSLocalizationCurrencySymbol.equals(""))
            return settings.CSLocalizationCurrencySymbol;
        String code = settings.CSLocalizationCurrencyCode;
        if (code == null || code.equals(""))
            return "";
        try {
            return Currency.getInstance(code).getSymbol();
        } catch (Exception e) {
            return code;
        }
    }

    /**
     * Two decimals with the company's currency, e.g. "£12.50". "" for null.
     */
    public static String formatPrice(Double price) {
        if (price == null)
            return "";
        String amount = String.format(Locale.getDefault(), "%.2f", price);
        String symbol = currencySymbol();
        String position = AppSettings.getInstance().CSLocalizationCurrencySymbolPosition;
        if (position != null && (position.equalsIgnoreCase("right") || position.equalsIgnoreCase("after")))
            return amount + " " + symbol;
        return symbol + amount;
    }

    /**
     * A price sent as text. Text that is not a number is shown as it is.
     */
    public static String formatPrice(String price) {
        if (price == null)
            return "";
        try {
            return formatPrice(Double.valueOf(price.trim()));
        } catch (Exception e) {
            return price;
        }
    }

    /**
     * Seconds as hours and minutes, e.g. "3900" gives "1 h 5 min" and "300" gives "5 min".
     * Text that is not a number counts as 0.
     */
    public static String getCalendaristicDurationFromSeconds(String seconds) {
        long totalSeconds = 0;
        try {
            totalSeconds = Math.round(Double.parseDouble(seconds));
        } catch (Exception e) {
            // keep 0
        }
        long totalMinutes = Math.round(totalSeconds / 60.0);
        long hours = totalMinutes / 60;
        long minutes = totalMinutes % 60;
        if (hours > 0)
            return hours + " h " + minutes + " min";
        return minutes + " min";
    }

    /**
     * A booking's duration field, which the server gives in seconds.
     */
    public static String getCalendaristicDurationFromString(String duration) {
        return getCalendaristicDurationFromSeconds(duration);
    }

    /**
     * Meters in the unit system (1 metric, 2 imperial) with two decimals, e.g. "12.35km" or
     * "7.67mi", as the price view shows them. Text that is not a number counts as 0.
     */
    public static String getDistanceStringFromMeters(String meters, int unitSystem) {
        double distance = 0;
        try {
            distance = Double.parseDouble(meters);
        } catch (Exception e) {
            // keep 0
        }
        if (unitSystem == UnitSystem.UnitSystemMetric)
            return String.format("%.2f", distance / 1000) + "km";
        return String.format("%.2f", distance * 0.00062137) + "mi";
    }

    /**
     * Minutes a driver needs for a straight-line distance at an average city speed, at least 1.
     */
    public static long getMinutesFromDistance(double meters) {
        return Math.max(1, (long) Math.ceil(meters / AverageMetersPerMinute));
    }

    /**
     * Total price, payment method and payment status of a booking, e.g. "£12.50 | Cash (Pending)".
     */
    public static String getPaymentStringForBooking(Booking_Obj booking) {
        String price = booking.BookingCharge != null ? formatPrice(booking.BookingCharge.total_journey) : "";

        String method = booking.Booking != null ? booking.Booking.payment_method : null;
        String methodName;
        if (method == null || method.equals(""))
            methodName = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unknown);
        else
            methodName = BookingManager.getPaymentManager().getFriendlyPaymentNameFor(method);

        String paymentString = price.equals("") ? methodName : price + " | " + methodName;
        if (booking.Payment != null && booking.Payment.payment_status != null && !booking.Payment.payment_status.equals(""))
            paymentString += " (" + booking.Payment.payment_status + ")";
        return paymentString;
    }

    // --- JSON and validation

    /**
     * Every field, not only the exposed ones, so that plain Gson reads it back.
     */
    public static String objectToJsonString(Object object) {
        return new Gson().toJson(object);
    }

    public static boolean validateEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    // --- Network

    public static boolean hasInternetConnection() {
        Context context = AppSettings.getDefaultContext();
        if (context == null)
            return false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Percent-escapes what may not stand in a URL (spaces, quotes, braces, brackets, non-ASCII
     * ...) after the host, leaving what is already escaped as it is: SetPath has escaped the path
     * and Start each query value. Never null.
     */
    public static String convertToURLEscapingIllegalCharacters(String url) {
        if (url == null)
            return "";
        int start = 0;
        int scheme = url.indexOf("://");
        if (scheme >= 0) {
            int pathStart = url.indexOf('/', scheme + 3);
            start = pathStart < 0 ? url.length() : pathStart;
        }

        StringBuilder escaped = new StringBuilder(url.substring(0, start));
        String allowed = "-._~:/?@!$&'()*+,;=";
        for (int i = start; i < url.length(); i++) {
            char c = url.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || allowed.indexOf(c) >= 0) {
                escaped.append(c);
            } else if (c == '%' && i + 2 < url.length() && isHexDigit(url.charAt(i + 1)) && isHexDigit(url.charAt(i + 2))) {
                escaped.append(c);
            } else {
                int codePoint = url.codePointAt(i);
                if (Character.charCount(codePoint) == 2)
                    i++;
                try {
                    for (byte b : new String(Character.toChars(codePoint)).getBytes("UTF-8"))
                        escaped.append(String.format("%%%02X", b & 0xFF));
                } catch (Exception e) {
                    escaped.append(c);
                }
            }
        }
        return escaped.toString();
    }

    private static boolean isHexDigit(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    // --- Files and geometry

    /**
     * The last segment of a path or URL, without query: ".../img/back.png?v=2" gives "back.png".
     */
    public static String getFileNameFromPath(String path) {
        if (path == null)
            return null;
        String name = path;
        int cut = name.indexOf('?');
        if (cut >= 0)
            name = name.substring(0, cut);
        cut = name.indexOf('#');
        if (cut >= 0)
            name = name.substring(0, cut);
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /**
     * The middle of the box between the south-west and north-east corners, also when the box
     * crosses the 180th meridian.
     */
    public static Location findCenterPoint(Location southwest, Location northeast) {
        double longitude = (southwest.getLongitude() + northeast.getLongitude()) / 2;
        if (southwest.getLongitude() > northeast.getLongitude()) {
            longitude += 180;
            if (longitude > 180)
                longitude -= 360;
        }
        Location center = new Location("");
        center.setLatitude((southwest.getLatitude() + northeast.getLatitude()) / 2);
        center.setLongitude(longitude);
        return center;
    }

    /**
     * Downloads the file at url into the device's Downloads folder (the app's own one when the
     * shared one cannot be written) under its own name. completionBlock gets SQError.NoErr or
     * a message, on the main thread, with no map.
     */
    public static void writeFileToStorage(final String url, final MapCallback completionBlock) {
        final Context context = AppSettings.getDefaultContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String errorString = SQError.NoErr;
                HttpURLConnection connection = null;
                try {
                    String fileName = URLDecoder.decode(getFileNameFromPath(url), "UTF-8");
                    if (fileName.equals(""))
                        fileName = "document";

                    File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    if (directory == null || !(directory.isDirectory() || directory.mkdirs()) || !directory.canWrite())
                        directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (directory == null)
                        directory = context.getFilesDir();
                    directory.mkdirs();

                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    int responseCode = connection.getResponseCode();
                    if (responseCode < 200 || responseCode >= 300)
                        throw new Exception("HTTP " + responseCode);

                    InputStream input = connection.getInputStream();
                    OutputStream output = new FileOutputStream(new File(directory, fileName));
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = input.read(buffer)) != -1)
                            output.write(buffer, 0, read);
                    } finally {
                        output.close();
                        input.close();
                    }
                } catch (Exception e) {
                    errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error)
                            + (e.getLocalizedMessage() != null ? "\n" + e.getLocalizedMessage() : "");
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }

                final String finalErrorString = errorString;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (completionBlock != null)
                            completionBlock.onComplete(finalErrorString, null);
                    }
                });
            }
        }).start();
    }

    // --- Phone

    /**
     * Opens the dialer with the number filled in; the user places the call.
     */
    public static void dialPhoneNumber(String number) {
        if (number == null || number.trim().equals("")) {
            GlobalNotifier.displayWarningMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.phone_call_failed_invalid_number));
            return;
        }
        startIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.trim())), AppSettings.getDefaultActivity());
    }

    /**
     * Places the call directly (CALL_PHONE permission); without the permission a warning shows.
     */
    public static void callNumber(String number, Activity activity) {
        startIntent(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number.trim())), activity);
    }

    /**
     * Opens the messaging app with the number as recipient.
     */
    public static void smsNumber(String number, Activity activity) {
        startIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number.trim())), activity);
    }

    private static void startIntent(Intent intent, Activity activity) {
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            GlobalNotifier.displayWarningMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error));
        }
    }

    // --- Application state

    /**
     * Called from MenuActivity.onStart: the app is back from the background.
     */
    public static void applicationWillEnterForeground() {
        if (MenuActivity.isAppWentToBg)
            MenuActivity.isAppWentToBg = false;
    }

    /**
     * Called from MenuActivity.onStop. Without window focus the app went to the background; a
     * back press keeps the focus flag set, so leaving the screen that way does not count.
     */
    public static void applicationDidEnterBackground() {
        if (!MenuActivity.isWindowFocused)
            MenuActivity.isAppWentToBg = true;
    }

}
