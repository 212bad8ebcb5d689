/*
 * Fetches the list of car types from the car_type path with a GET request, sent with the given
 * client's login. Start installs a completion handler in sqResultBase, sets the path and
 * credentials, then calls the base Start, or calls the caller's callback at once if setup threw.
 * The handler turns the records array into CarType objects. errorString is the shared status: each
 * step compares it with SQError.NoErr, and any failure gets the localized get_car_types_failed
 * text in front.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.CarType;
import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQGetCarTypes
 * <p>
 *     Provides access to car_type service
 *     see ServerQuery for details
 *
 */
public class SQGetCarTypes extends ServerQuery {
    /**
     * Set only by the completion handler. It stays null until a successful response has been read,
     * and a new list replaces it on each one.
     */
    public ArrayList<CarType> carTypes;

    /**
     * class constructor
     * @param context
     */
    public SQGetCarTypes(Context context) {
        super(context, Request.Method.GET);  //execute super constructor
    }
    /**
     * Starts query for Car Types list
     * @param requestingClient {@link Client} instance
     * @param resultCallback {@link SQResult} instance
     */
    public void Start(Client requestingClient, SQResult resultCallback) {
        //set result object
        sqResultBase = new SQResult() {
            @Override
            public void onComplete() {
                if (errorString.equalsIgnoreCase(SQError.NoErr)) {
                    carTypes = new ArrayList<>();
                    try {
                        // Each element of records is parsed with Gson and a null result is
                        // skipped. Any exception stops the loop, keeps the entries already added
                        // and sets errorString to a parse-failure message.
                        JSONArray records = serverResponse.getJSONArray("records");
                        Gson gson = new GsonBuilder().create();

                        for (int i = 0; i < records.length(); i++) {
                            JSONObject jsonObject = records.getJSONObject(i);
                            CarType carType = gson.fromJson(jsonObject.toString(), CarType.class);
                            if (carType != null) {
                                carTypes.add(carType);
                            }
                        }
                    } catch (Exception e) {
                        errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_car_types_failed) +
                                "\n" +
                                LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
                    }
                }

                // Adds the localized failure title on its own line before any error, whether it
                // came from the server or from parsing.
                if (!errorString.equalsIgnoreCase(SQError.NoErr)) {
                    errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_car_types_failed) + "\n" + errorString;
                }

                //send caller error message if any or warm answer in other case
                resultCallback.onComplete();
            }
        };
        //customize server path
        try {
            super.SetPath("car_type");
            String regularLogin = requestingClient.email;
            // The password sent is the client's password, then the literal separator @|@, then the
            // company ID from AppSettings. A null requestingClient throws inside this try and is
            // reported through errorString.
            SetCredentials(regularLogin, requestingClient.password + "@|@" + AppSettings.getInstance().CSCompanyID);
        } catch (Exception ex) {
            errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.get_car_types_failed) +
                    "\n" +
                    ex.getLocalizedMessage();
        }
        // If setup failed, the request is never sent, and the caller's callback runs immediately
        // with errorString already set.
        if (errorString.equals(SQError.NoErr)) {
            //start query
            super.Start();
        } else {
            resultCallback.onComplete();
        }
    }
}
