/*
 * Sends a caller-built update for one booking as a PUT to booking/<id>, passing updateSet through
 * unchanged as the body. The handler only prefixes a failure message before calling back and does
 * not read the response body.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONObject;

public class SQUpdateBooking extends ServerQuery {
	public Boolean didUpdateStatus = false;
	public Booking_Obj updatedBooking = null;

	public SQUpdateBooking(Context appContext) {
		super(appContext, Request.Method.PUT);
	}

	/**
	 * This method has no local failure path: the request always starts, and a null id_booking
	 * becomes the path booking/null through string concatenation.
	 */
	public void Start(String id_booking, JSONObject updateSet,
			final SQResult resultCallback) {

		sqResultBase = new SQResult() {

			@Override
			public void onComplete() {
				if (!errorString.equals(SQError.NoErr)) {
					errorString = LocalizationManager
							.getLocalizedStringCapitalizedSentence(R.string.update_booking_failed)
							+ "\n" + errorString;
				}
				resultCallback.onComplete();
			}
		};
		super.SetPath("booking/"+id_booking);
		super.SetPostParams(updateSet);
		super.Start();
	}
}
