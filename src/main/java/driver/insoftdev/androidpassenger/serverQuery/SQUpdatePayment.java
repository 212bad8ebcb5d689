/*
 * Updates how a booking is paid with a PUT to booking/<id_booking>. The body carries the Payment
 * and BookingCharge objects serialized by Gson plus a Booking object holding only payment_method.
 * The handler prefixes any error with the payment-update-failed text before calling back and does
 * not read the response.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;
import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONObject;

public class SQUpdatePayment extends ServerQuery {
	public Boolean didUpdateStatus = false;
	public Booking_Obj updatedBooking = null;

	public SQUpdatePayment(Context appContext) {
		super(appContext, Request.Method.PUT);
	}

	/**
	 * bookingObject and its Booking must be non-null, because the path is built before the try and
	 * a null there throws out to the caller instead of reaching the callback.
	 */
	public void StartUpdateForBooking(Booking_Obj bookingObject,
			final SQResult resultCallback) {
		sqResultBase = new SQResult() {
            @Override
			public void onComplete() {
				if (!errorString.equals(SQError.NoErr)) {
					errorString = LocalizationManager
							.getLocalizedStringCapitalizedSentence(R.string.update_booking_payment_failed)
							+ "\n" + errorString;
				}
				resultCallback.onComplete();
			}
		};
		super.SetPath("booking/"+bookingObject.Booking.id_booking);

		JSONObject postJSON = new JSONObject();
		try {
			// A null Payment or BookingCharge serializes to the text null, which JSONObject will
			// not parse, so the body build fails and the callback reports it without a request.
			postJSON.put("Payment", new JSONObject(new Gson().toJson(bookingObject.Payment)));
			JSONObject bookingJson = new JSONObject();
			// Only payment_method is sent under Booking, so no other booking field is part of this
			// update.
			bookingJson.put("payment_method", bookingObject.Booking.payment_method);
			postJSON.put("Booking", bookingJson);
			postJSON.put("BookingCharge", new JSONObject(new Gson().toJson(bookingObject.BookingCharge)));
		} catch (Exception ex) {
			errorString = LocalizationManager
					.getLocalizedStringCapitalizedSentence(R.string.update_booking_payment_failed)
					+ "\n" + ex.getLocalizedMessage();
		}
		if(errorString.equals(SQError.NoErr)){
			super.SetPostParams(postJSON);
			super.Start();
		}else{
			resultCallback.onComplete();
		}
	}
}
