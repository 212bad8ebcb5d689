/*
 * Posts a batch of bookings to the booking path and reads back the server's copies. Start
 * serializes each Booking_Obj into a BookingList body and strips its nested objects. It then
 * installs a wrapper in sqResultBase that maps response records onto the caller's objects by
 * position, fills bookingIDs and updatedBookings, and prefixes any error before calling the
 * caller's callback.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.Booking;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQPostBooking extends ServerQuery {

    /**
     * Server-assigned ids in response-record order; only appended to here, so a reused instance
     * keeps earlier entries.
     */
    public ArrayList<String> bookingIDs = new ArrayList<>();
    /**
     * Holds the caller's own Booking_Obj instances, each with its Booking replaced by the server's
     * copy.
     */
    public ArrayList<Booking_Obj> updatedBookings = new ArrayList<>();

    public SQPostBooking(Context context) {
        super(context, Request.Method.POST);
    }

    public void Start(final ArrayList<Booking_Obj> bookingObjects, final SQResult resultCallback) {
        sqResultBase = new SQResult() {
            @Override
            public void onComplete() {
                if (errorString.equalsIgnoreCase(SQError.NoErr)) {
                    try {
                        JSONArray records = serverResponse.getJSONArray("records");
                        Gson gson = new GsonBuilder().create();
                        for (int i = 0; i < records.length(); i++) {
                            JSONObject object = records.getJSONObject(i);
                            // Record i is matched to the i-th booking sent, so the server must
                            // answer in request order. If it returns more records than were sent,
                            // get throws, the catch reports a parse failure, and entries already
                            // added stay in both lists.
                            Booking_Obj updatedBooking = bookingObjects.get(i);
                            updatedBooking.Booking = gson.fromJson(object.getJSONObject("resource").toString(), Booking.class);
                            updatedBookings.add(updatedBooking);
                            bookingIDs.add(updatedBooking.Booking.id_booking);
                        }
                    }
                    catch (Exception e) {
                        errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);
                    }
                }
                // Covers both transport errors and the parse failure set above, so the caller sees
                // the booking-failed text followed by the cause on a new line.
                if (!errorString.equals(SQError.NoErr)) {
                    errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.post_booking_failed) + "\n" + errorString;
                }
                resultCallback.onComplete();
            }
        };
        try {
            super.SetPath("booking");
            JSONArray bookingsJsonArray = new JSONArray();
            Gson gson = new Gson();
            for(Booking_Obj someBooking : bookingObjects) {
                // Mutates the caller's objects: each id is cleared so it is posted as a new
                // booking, and source is chosen from isShuttleTransport.
                someBooking.Booking.id_booking = null;
                String source;
                if(someBooking.isShuttleTransport) source = Booking_Obj.CSBookingSourceShuttle;
                else source = Booking_Obj.CSBookingSourceNormal;
                someBooking.Booking.source = source;
                JSONObject bookingJson = new JSONObject(gson.toJson(someBooking));

                // Nested CarType, Shuttle, Client and Driver objects are dropped from the body
                // before sending.
                try { bookingJson.remove("CarType"); }
                catch (Exception e) {}

                try { bookingJson.remove("Shuttle"); }
                catch (Exception e) {}

                try { bookingJson.remove("Client"); }
                catch (Exception e) {}

                try { bookingJson.remove("Driver"); }
                catch (Exception e) {}

                bookingsJsonArray.put(bookingJson);
            }
            JSONObject bookingsJson = new JSONObject();
            // The body is {"BookingList": [...]} with one entry per input, in input order; an
            // empty input list posts an empty array.
            bookingsJson.put("BookingList", bookingsJsonArray);

            super.SetPostParams(bookingsJson);
        } catch (Exception ex) {
            errorString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.post_booking_failed) + "\n" + ex.getLocalizedMessage();
        }

        // If building the body failed, no request is sent and the callback runs before Start
        // returns.
        if (errorString.equals(SQError.NoErr)) {
            super.Start();
        } else {
            resultCallback.onComplete();
        }
    }
}
