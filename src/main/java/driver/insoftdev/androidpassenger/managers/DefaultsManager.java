package driver.insoftdev.androidpassenger.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.model.Voucher;
import driver.insoftdev.androidpassenger.model.booking.CarType;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Values kept on the device between runs, in the app's private preferences, and cached images in
 * its private files. Values written with (value, key). The "User" variants and the payment
 * method, car, checkpoint and voucher defaults are kept apart for each user, by the logged-in
 * client's email. A missing value reads as null unless said otherwise.
 */
public class DefaultsManager {

    // Language names shown in the settings; CSLanguageSysDefault is also the stored code for
    // "follow the system language".
    public static final String CSLanguageSysDefault = "System Default";
    public static final String CSLanguageEnglish = "English";
    public static final String CSLanguageChinese = "中文";
    public static final String CSLanguageSpanish = "Español";

    private static final String PreferencesName = "CSDefaults";

    private static SharedPreferences preferences() {
        Context context = AppSettings.getDefaultContext();
        if (context == null)
            return null;
        return context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
    }

    // --- Strings

    public static String readStringFromFile(String key) {
        SharedPreferences preferences = preferences();
        return preferences == null ? null : preferences.getString(key, null);
    }

    public static void writeStringToFile(String value, String key) {
        SharedPreferences preferences = preferences();
        if (preferences != null)
            preferences.edit().putString(key, value).commit();
    }

    private static String userKey(String key) {
        String email = "";
        if (AccountManager.getInstance().Client != null && AccountManager.getInstance().Client.email != null)
            email = AccountManager.getInstance().Client.email.toLowerCase();
        return "CSUser_" + email + "_" + key;
    }

    public static String readUserStringFromFile(String key) {
        return readStringFromFile(userKey(key));
    }

    public static void writeUserStringToFile(String value, String key) {
        writeStringToFile(value, userKey(key));
    }

    private static <T> T readUserObject(String key, java.lang.reflect.Type type) {
        String json = readUserStringFromFile(key);
        if (json == null)
            return null;
        try {
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeUserObject(Object object, String key) {
        writeUserStringToFile(object == null ? null : new Gson().toJson(object), key);
    }

    // --- Saved login

    public static String getClientUsername() {
        return readStringFromFile("CSClientUsername");
    }

    public static String getClientPassword() {
        return readStringFromFile("CSClientPassword");
    }

    public static void saveUser(String username, String password) {
        writeStringToFile(username, "CSClientUsername");
        writeStringToFile(password, "CSClientPassword");
    }

    public static void resetSavedUser() {
        writeStringToFile(null, "CSClientUsername");
        writeStringToFile(null, "CSClientPassword");
    }

    // --- Company

    /**
     * "" when no company ID was stored.
     */
    public static String getDefaultCompanyID() {
        String companyID = readStringFromFile("CSDefaultCompanyID");
        return companyID == null ? "" : companyID;
    }

    public static void setDefaultCompanyID(String companyID) {
        writeStringToFile(companyID, "CSDefaultCompanyID");
    }

    // --- Language

    /**
     * Applies the language to the resources of the default context and the application, so
     * strings read afterwards come in it. CSLanguageSysDefault (or null) goes back to the system
     * language.
     */
    public static void changeLocale(String languageCode) {
        Locale locale;
        if (languageCode == null || languageCode.equals("") || languageCode.equals(CSLanguageSysDefault))
            locale = Resources.getSystem().getConfiguration().locale;
        else
            locale = new Locale(languageCode);

        Locale.setDefault(locale);

        Context context = AppSettings.getDefaultContext();
        if (context == null)
            return;
        updateLocale(context.getResources(), locale);
        if (context.getApplicationContext() != null)
            updateLocale(context.getApplicationContext().getResources(), locale);
    }

    private static void updateLocale(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    // --- Booking defaults

    public static PaymentMethod getDefaultPaymentMethod() {
        return readUserObject("CSDefaultPaymentMethod", PaymentMethod.class);
    }

    public static void setDefaultPaymentMethod(PaymentMethod method) {
        writeUserObject(method, "CSDefaultPaymentMethod");
    }

    public static CarType getLastSelectedCar() {
        return readUserObject("CSLastSelectedCar", CarType.class);
    }

    public static void setLastSelectedCar(CarType carType) {
        writeUserObject(carType, "CSLastSelectedCar");
    }

    /**
     * The stored default address for a booking entry type (0 pickup, 2 dropoff), as a new object
     * on every call. Address "CSDefaultsDefaultAddressCurrentLocation" stands for the current
     * location.
     */
    public static RouteCheckpoint getDefaultCheckpoint(int entryType) {
        return readUserObject("CSDefaultCheckpoint" + entryType, RouteCheckpoint.class);
    }

    /**
     * Never null; the local use counts and discounts are kept with each voucher.
     */
    public static ArrayList<Voucher> getVouchers() {
        ArrayList<Voucher> vouchers = readUserObject("CSDefaultVouchers", new TypeToken<ArrayList<Voucher>>() {}.getType());
        return vouchers == null ? new ArrayList<Voucher>() : vouchers;
    }

    public static void setVouchers(ArrayList<Voucher> vouchers) {
        writeUserObject(vouchers, "CSDefaultVouchers");
    }

    // --- Booking list

    public static void setLastSortOrder(String sortOrder) {
        writeStringToFile(sortOrder, "CSLastSortOrder");
    }

    public static void setLastSortFiled(String sortField) {
        writeStringToFile(sortField, "CSLastSortField");
    }

    // --- Images

    /**
     * Hands back (on the main thread) the image cached under imageName, or downloads it from url
     * and caches it under that name. The cache is skipped when forceReload is set and a url is
     * given. The object is a Bitmap, or null with an error when there is neither a cached image
     * nor a download.
     */
    public static void loadImageFromUrl(final String imageName, String url, boolean forceReload, final ObjectCallback completionBlock) {
        Context context = AppSettings.getDefaultContext();
        final File imageFile = context == null || imageName == null ? null : new File(context.getFilesDir(), imageName);
        final boolean noUrl = url == null || url.equals("");

        if (imageFile != null && imageFile.exists() && (!forceReload || noUrl)) {
            Bitmap cached = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            if (cached != null) {
                deliverImage(cached, SQError.NoErr, completionBlock);
                return;
            }
        }

        if (noUrl) {
            deliverImage(null, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error), completionBlock);
            return;
        }

        ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null && imageFile != null) {
                    try {
                        FileOutputStream out = new FileOutputStream(imageFile);
                        loadedImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                    } catch (Exception e) {
                        // The image is still handed back; it is downloaded again next time.
                    }
                }
                deliverImage(loadedImage, SQError.NoErr, completionBlock);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                String errorString = failReason != null && failReason.getCause() != null ? failReason.getCause().getLocalizedMessage() : null;
                if (errorString == null)
                    errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error);
                deliverImage(null, errorString, completionBlock);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                deliverImage(null, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.unexpected_error), completionBlock);
            }
        });
    }

    private static void deliverImage(final Bitmap image, final String errorString, final ObjectCallback completionBlock) {
        if (completionBlock == null)
            return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            completionBlock.onComplete(image, errorString);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    completionBlock.onComplete(image, errorString);
                }
            });
        }
    }

}
