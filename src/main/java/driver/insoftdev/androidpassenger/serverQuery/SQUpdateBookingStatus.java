/*
 * Changes one booking's status with a PUT to booking/<id> whose body is
 * {"Booking":{"status":newStatus}}. The id is kept on the instance, and the handler prefixes any
 * error with the update-failed text. If the body cannot be built, the callback runs at once
 * without a request.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import com.android.volley.Request;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONObject;

public class SQUpdateBookingStatus extends ServerQuery {

	/**
	 * Set from the most recent Start call, so it can be read in or after the callback to see which
	 * booking the result belongs to.
	 */
	public String id_booking;

	public SQUpdateBookingStatus(Context appContext) {
		super(appContext, Request.Method.PUT);
	}

	public void Start(final String id_booking, String newStatus,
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
		this.id_booking = id_booking;
		super.SetPath("booking/"+id_booking);
		JSONObject postJSON = new JSONObject();
		JSONObject bookingJSON = new JSONObject();
		try {
			bookingJSON.put("status", newStatus);
			postJSON.put("Booking", bookingJSON);
		} catch (Exception ex) {
			errorString = LocalizationManager
					.getLocalizedStringCapitalizedSentence(R.string.update_booking_failed)
					+ "\n" + ex.getLocalizedMessage();
		}
		// The request starts only if the body was built; otherwise the build error, already
		// prefixed, goes straight to the callback.
		if(errorString.equals(SQError.NoErr)){
			super.SetPostParams(postJSON);
			super.Start();
		}else{
			resultCallback.onComplete();
		}
	}

}
