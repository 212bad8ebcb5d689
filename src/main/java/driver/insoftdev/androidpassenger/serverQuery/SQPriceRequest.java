/*
 * Asks the server to price a list of bookings and writes the priced values back onto those same
 * bookings. Start serializes each booking's BookingCharge, RouteInfo, Booking and, for shuttle
 * trips, Shuttle into a priceList array. It adds the voucher code when a voucher is set, then
 * posts the array to the shuttle or regular price path. The handler stored in sqResultBase reads
 * the total and each indexed record from serverResponse, fills in charges, duration, distance,
 * voucher id, zones and shuttle time slots, and prefixes any error before calling the caller's
 * callback. Set voucher before calling Start, because both the request body and the response check
 * read it.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.Voucher;
import driver.insoftdev.androidpassenger.model.booking.BookingCharge;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQPriceRequest extends ServerQuery {

    /**
     * Holds the same Booking_Obj instances the caller passed in, in a new list, so values written
     * by the handler also show up on the caller's objects.
     */
    public ArrayList<Booking_Obj> computedBookingObjects = new ArrayList<Booking_Obj>();
    /**
     * Taken from records.total_price and null until a response has been read.
     */
    public Double totalPrice;
    /**
     * Optional; when set, its code goes into every booking's Booking JSON and the response is
     * checked for acceptance of the voucher.
     */
    public Voucher voucher;
    public int currentRequestNumber;
    /**
     * Set to true when a voucher was sent but a priced booking came back without id_voucher, or
     * when records.applicationCode is invalid_voucher; this class only ever sets it to true.
     */
    public boolean invalidVoucher;
    public boolean dropRequest;
    /**
     * Pickup slots for the booking at index 0 of a shuttle price, or an empty list when the server
     * sends none.
     */
    public ArrayList shuttlePickupTimeIntervals;
    /**
     * Slots for any booking after index 0, treated as the return leg; with more than two bookings
     * the highest index is written last.
     */
    public ArrayList shuttleReturnPickupTimeIntervals;

    public SQPriceRequest(Context appContext) {
        super(appContext, Request.Method.POST);
    }

    /**
     * Expects bookingObjects in the order the server answers them, with record i matching booking
     * i; a null list makes the serialization loop throw, which is caught and reported through the
     * callback without sending a request.
     */
    public void Start(final ArrayList<Booking_Obj> bookingObjects, final SQResult resultCallback) {

        sqResultBase = new SQResult() {
            @Override
            public void onComplete() {

                // Parsing runs only when the transport reported no error; a failure anywhere below
                // replaces errorString with the parse-failure text but keeps the updates already
                // written to earlier bookings.
                if (errorString.equalsIgnoreCase(SQError.NoErr)) {
                    try {
                        computedBookingObjects = new ArrayList<Booking_Obj>(
                                bookingObjects);
                        totalPrice = serverResponse.getJSONObject(
                                "records").getDouble(
                                "total_price");
                        for (int i = 0; i < computedBookingObjects.size(); i++) {

                            // Records are keyed by the booking's index as a string, so the second
                            // booking reads records."1".
                            JSONObject bookingDict = serverResponse
                                    .getJSONObject(
                                            "records")
                                    .getJSONObject("" + i);

                            Booking_Obj someBooking = computedBookingObjects
                                    .get(i);

                            someBooking.BookingCharge = new Gson()
                                    .fromJson(
                                            bookingDict.getJSONObject(
                                                    "BookingCharge").toString(),
                                            BookingCharge.class);
                            // A missing duration or distance defaults to the string 0 instead of
                            // failing the parse.
                            someBooking.Booking.duration = bookingDict
                                    .getJSONObject("Booking").optString(
                                            "duration", "0");
                            someBooking.Booking.journey_distance = bookingDict
                                    .getJSONObject("Booking").optString(
                                            "journey_distance", "0");
                            // With a voucher set, each booking must come back with id_voucher; one
                            // missing entry marks the whole voucher invalid while the other
                            // bookings keep their ids.
                            if (voucher != null) {
                                if (bookingDict.getJSONObject("Booking")
                                        .optString("id_voucher", null) != null) {
                                    someBooking.Booking.id_voucher = bookingDict
                                            .getJSONObject("Booking")
                                            .getString("id_voucher");
                                } else {
                                    invalidVoucher = true;
                                }
                            }
                            if (someBooking.isShuttleTransport) {
                                if (bookingDict
                                        .optJSONObject("base_journey_charge_extended") != null
                                        && bookingDict
                                        .optJSONObject(
                                                "base_journey_charge_extended")
                                        .optJSONArray("shuttle_intervals") != null) {
                                    JSONArray intervalsJson = bookingDict
                                            .optJSONObject(
                                                    "base_journey_charge_extended")
                                            .optJSONArray("shuttle_intervals");
                                    // Index 0 is the outbound leg and fills
                                    // shuttlePickupTimeIntervals; every other index writes the
                                    // return list.
                                    if (i == 0) {
                                        shuttlePickupTimeIntervals = new Gson()
                                                .fromJson(intervalsJson
                                                                .toString(),
                                                        new TypeToken<ArrayList<String>>() {
                                                        }.getType());
                                    } else {
                                        shuttleReturnPickupTimeIntervals = new Gson()
                                                .fromJson(intervalsJson
                                                                .toString(),
                                                        new TypeToken<ArrayList<String>>() {
                                                        }.getType());
                                    }
                                } else {
                                    // A shuttle record without intervals still gets an empty list,
                                    // so a shuttle booking that reaches this point leaves its list
                                    // non-null.
                                    if (i == 0) {
                                        shuttlePickupTimeIntervals = new ArrayList();
                                    } else {
                                        shuttleReturnPickupTimeIntervals = new ArrayList();
                                    }
                                }
                            }
                            // id_zone lists the zones along the route, with the first taken as the
                            // pickup zone and the last as the dropoff. For example, ["A","B","C"]
                            // gives size 3, pickup A and dropoff at index 2, C; a one-entry array
                            // sets both to the same zone. A missing or empty array throws here and
                            // is swallowed, which leaves this booking's zones unchanged without
                            // failing the whole parse.
                            try {
                                int size = bookingDict
                                        .getJSONObject(
                                                "base_journey_charge_extended")
                                        .getJSONArray("id_zone").length();
                                someBooking.Booking.id_pickup_zone = bookingDict
                                        .getJSONObject(
                                                "base_journey_charge_extended")
                                        .getJSONArray("id_zone").getString(0);
                                someBooking.Booking.id_dropoff_zone = bookingDict
                                        .getJSONObject(
                                                "base_journey_charge_extended")
                                        .getJSONArray("id_zone").getString(
                                                size - 1);
                            } catch (Exception e) {

                            }

                        }

                    } catch (Exception e) {
                        errorString = LocalizationManager
                                .getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed);

                    }
                }

                // Runs whatever errorString holds, so a rejected voucher reported in
                // records.applicationCode is flagged even when the request failed; it counts only
                // if a voucher was sent.
                if (serverResponse != null) {
                    JSONObject records = serverResponse
                            .optJSONObject("records");
                    if (records != null) {
                        if (records.optString("applicationCode", "").equals(
                                "invalid_voucher")
                                && voucher != null) {
                            invalidVoucher = true;
                        }
                    }
                }
                // A voucher rejection leaves errorString without the price-failure prefix, so the
                // caller sees the plain message; any other error gets the price-request-failed
                // line, a newline, then the original text.
                if ((!invalidVoucher)
                        && (!errorString.equals(SQError.NoErr))) {
                    errorString = LocalizationManager
                            .getLocalizedStringCapitalizedSentence(R.string.price_request_failed)
                            + "\n"
                            + errorString;
                }
                resultCallback.onComplete();

            }
        };
        // The first booking alone chooses the endpoint: if it is a shuttle, the whole list goes to
        // price/shuttle, otherwise to price, and a null or empty list also gets price.
        if (bookingObjects != null && bookingObjects.size() > 0
                && bookingObjects.get(0).isShuttleTransport) {
            super.SetPath("price/shuttle");
        } else {
            super.SetPath("price");
        }
        JSONObject postJSONDict = null;
        Gson gson = new Gson();
        JSONArray bookingObjectsDictArray = new JSONArray();
        try {
            for (Booking_Obj bookingObj : bookingObjects) {
                JSONObject bookingObjDict = new JSONObject();

                // Each part goes through Gson text into a JSONObject so it can be nested; a null
                // part serializes to the text null, which JSONObject rejects, sending control to
                // the catch.
                bookingObjDict.put("BookingCharge", new JSONObject(gson
                        .toJson(bookingObj.BookingCharge)));
                bookingObjDict.put("RouteInfo", new JSONObject(gson
                        .toJson(bookingObj.RouteInfo)));
                bookingObjDict.put("Booking", new JSONObject(gson
                        .toJson(bookingObj.Booking)));
                if (bookingObj.isShuttleTransport) {
                    bookingObjDict.put("Shuttle", new JSONObject(gson
                            .toJson(bookingObj.Shuttle)));
                }
                // The voucher code is attached to every booking in the list, not just the first.
                if (voucher != null) {
                    JSONObject bookingPostDict = bookingObjDict
                            .getJSONObject("Booking");
                    bookingPostDict.put("voucher_code", voucher.code);
                    bookingObjDict.put("Booking", bookingPostDict);
                }

                bookingObjectsDictArray.put(bookingObjDict);

            }
            postJSONDict = new JSONObject();
            postJSONDict.put("priceList", bookingObjectsDictArray);

        } catch (Exception e) {
            errorString = LocalizationManager
                    .getLocalizedStringCapitalizedSentence(R.string.price_request_failed)
                    + "\n" + e.getLocalizedMessage();
        }
        // The body is posted only if it was built without error; otherwise the callback fires
        // right away with the build error and no request is started.
        if (errorString.equals(SQError.NoErr)) {
            super.SetPostParams(postJSONDict);
            super.Start();
        } else {
            resultCallback.onComplete();
        }
    }

}
